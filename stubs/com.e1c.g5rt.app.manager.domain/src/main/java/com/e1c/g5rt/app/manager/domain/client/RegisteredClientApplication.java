package com.e1c.g5rt.app.manager.domain.client;

/**
 * An API client registered for an application, with the password it was issued.
 */
public record RegisteredClientApplication(String clientId, String password) {
}
