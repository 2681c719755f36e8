package com.e1c.g5rt.usermanager.api;

/** An access token of a user. */
public interface IAccessToken {
    /** @return the client id the token is presented with */
    String clientId();
}
