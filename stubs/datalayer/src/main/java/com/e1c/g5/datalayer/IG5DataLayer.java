package com.e1c.g5.datalayer;

/** The data-access layer handle that the storages are given together with their database. */
public interface IG5DataLayer {
}
