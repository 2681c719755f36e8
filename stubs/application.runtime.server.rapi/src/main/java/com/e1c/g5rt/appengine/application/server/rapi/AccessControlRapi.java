package com.e1c.g5rt.appengine.application.server.rapi;

/** Recomputes an application's access rights; the three calls are made in this order. */
public interface AccessControlRapi {
    void prepareAccessRecompute();

    void recomputeAccess();

    void completeAccessRecompute();
}
