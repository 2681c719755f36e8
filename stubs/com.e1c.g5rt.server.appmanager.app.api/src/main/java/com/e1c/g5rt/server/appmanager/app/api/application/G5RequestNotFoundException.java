package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application is serving no request with the given id. */
public class G5RequestNotFoundException extends ApplicationBaseException {
    public G5RequestNotFoundException(String requestId) {
        super(() -> IMessageList.Messages.requestNotFound(requestId));
    }
}
