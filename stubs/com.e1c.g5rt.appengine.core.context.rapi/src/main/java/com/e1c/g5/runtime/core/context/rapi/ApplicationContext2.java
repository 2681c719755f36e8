package com.e1c.g5.runtime.core.context.rapi;

import com.e1c.g5rt.appengine.core.variant.shared.VariantContext;

import org.threeten.bp.ZoneId;

/** A per-call application context: the application, its database context and its time zone. */
public final class ApplicationContext2 {
    private final ApplicationId applicationId;
    private final ClientContext clientContext;
    private final ZoneId timeZone;
    private final VariantContext variantContext;

    public ApplicationContext2(ApplicationId applicationId, ClientContext clientContext, ZoneId timeZone) {
        this.applicationId = applicationId;
        this.clientContext = clientContext;
        this.timeZone = timeZone;
        this.variantContext = new VariantContext(applicationId.getId());
    }

    public ApplicationId getApplicationId() {
        return applicationId;
    }

    public ClientContext getClientContext() {
        return clientContext;
    }

    public ZoneId getTimeZone() {
        return timeZone;
    }

    public VariantContext getVariantContext() {
        return variantContext;
    }
}
