package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** No application has the given id. */
public class ApplicationNotFoundException extends ApplicationBaseException {
    public ApplicationNotFoundException(G5ApplicationId applicationId) {
        this(String.valueOf(applicationId));
    }

    /** @param applicationId the application id as text */
    public ApplicationNotFoundException(String applicationId) {
        super(() -> IMessageList.Messages.applicationNotFound(applicationId));
    }
}
