package com.e1c.g5rt.server.appmanager.app.api.application;

import java.io.InputStream;

/** An application project read from a stream. */
public interface StreamApplicationSource extends ApplicationSourceRef {
    InputStream getStream();
}
