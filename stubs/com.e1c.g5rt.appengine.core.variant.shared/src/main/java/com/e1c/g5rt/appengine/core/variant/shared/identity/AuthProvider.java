package com.e1c.g5rt.appengine.core.variant.shared.identity;

import java.util.Objects;

/** Identifies an authentication provider (service type and service id) in user claims. */
public final class AuthProvider {
    private final String serviceType;
    private final String serviceId;

    public AuthProvider(String serviceType, String serviceId) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuthProvider other && Objects.equals(serviceType, other.serviceType)
                && Objects.equals(serviceId, other.serviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceType, serviceId);
    }

    @Override
    public String toString() {
        return serviceType + ":" + serviceId;
    }
}
