package com.e1c.g5rt.server.appmanager.app.api.application;

/** An application project uploaded earlier as a file. */
public interface FileApplicationSource extends ApplicationSourceRef {
    /** @return the id of the uploaded file */
    String getFileId();
}
