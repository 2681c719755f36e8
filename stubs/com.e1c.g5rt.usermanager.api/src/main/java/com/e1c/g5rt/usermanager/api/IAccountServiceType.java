package com.e1c.g5rt.usermanager.api;

/** An account service that a user's claims come from. */
public interface IAccountServiceType {
    /** @return the kind of the service */
    ServiceType serviceType();

    /** @return the id of the service */
    String serviceId();

    /** Kinds of account services. */
    enum ServiceType {
        INTERNAL, EXTERNAL
    }
}
