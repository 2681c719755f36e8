package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;

/** Publishes an application under its URI. */
public interface PublicationRapi {
    void publish(String publicationUri, ApplicationId id, ClientContext ctx);
}
