package com.e1c.g5rt.appengine.core.variant.shared;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** The variant context of one application, made current on a thread while an engine call runs. */
public final class VariantContext {
    private final G5ApplicationId applicationId;

    public VariantContext(G5ApplicationId applicationId) {
        this.applicationId = applicationId;
    }
}
