/*
 * Lists and interrupts the running requests of one application. listRequests takes the request
 * contexts the ApplicationContextRegistry holds for the application and asks ApplicationRapi for
 * the details of each by origin id, combining them with the context's session id into a
 * G5RequestInfo. interruptRequest first checks that the registry knows the application, then asks
 * the API to interrupt the request by id and turns a false result into G5RequestNotFoundException.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.context.ApplicationContext;
import com.e1c.g5rt.server.appengine.context.ApplicationContextRegistry;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.G5RequestInfo;
import com.e1c.g5rt.server.appmanager.app.api.application.G5RequestNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.IG5RequestsManager;
import com.e1c.g5rt.utils.common.Closeable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("Applied.G5RequestsManager")
public class G5RequestsManager implements IG5RequestsManager {

    private static final Logger LOG = LoggerFactory.getLogger(G5RequestsManager.class);

    private final ApplicationRapi requestApi;
    private final ApplicationContextRegistry contextStore;

    @Autowired
    public G5RequestsManager(ApplicationRapi requestApi, ApplicationContextRegistry contextStore) {
        this.requestApi = requestApi;
        this.contextStore = contextStore;
    }

    @Nonnull
    public List<G5RequestInfo> listRequests(G5ApplicationId appId) {
        List<ApplicationContext.RequestContext> appRequests = contextStore.getRequests(appId);
        // A null list from the registry means the application is unknown. An empty list means it
        // is known but has no requests, and an empty result is returned.
        if (appRequests == null) {
            throw new ApplicationNotFoundException(appId);
        }

        // The capacity is only an upper bound, because contexts for which the API finds no request
        // are skipped.
        List<G5RequestInfo> requests = new ArrayList<>(appRequests.size());

        for (ApplicationContext.RequestContext appRequest : appRequests) {
            String originId = appRequest.getOriginId();

            // A context whose origin id the API no longer resolves is dropped silently. Request
            // id, type, times, user and client come from the API result, and only the session id
            // comes from the context.
            requestApi.findRequest(appId, originId).ifPresent(requestInfo -> requests.add(G5RequestInfo.builder()
                    .setRequestId(requestInfo.getRequestId())
                    .setRequestType(requestInfo.getType().name())
                    .setDescription(requestInfo.getDescription())
                    .setSessionId(appRequest.getSessionId())
                    .setStartTime(requestInfo.getStartTime())
                    .setUserName(requestInfo.getUserName())
                    .setClientInfo(requestInfo.getClientInfo())
                    .build()));
        }

        return requests;
    }

    public void interruptRequest(G5ApplicationId appId, String requestId) {
        // Both ids are put into the logging context for the whole call, covering the debug lines
        // and the exception paths. Try-with-resources closes them in reverse order.
        try (Closeable appMDC = com.e1c.g5rt.appengine.core.variant.shared.LogContext.withApplicationId(appId);
                Closeable reqMDC = com.e1c.g5rt.appengine.core.variant.shared.LogContext.withRequestId(requestId)) {
            if (!contextStore.hasApplication(appId)) {
                throw new ApplicationNotFoundException(appId);
            }

            LOG.debug("Going to interrupt G5-request");
            // A false result from interrupt is treated as an unknown request id, even though the
            // application itself was found.
            if (!requestApi.interrupt(appId, requestId)) {
                LOG.debug("G5-request was not found");
                throw new G5RequestNotFoundException(requestId);
            }

            LOG.debug("G5-request interrupted");
        }
    }
}
