package com.e1c.g5rt.server.http.server.info;

/** Facts about the server's HTTP server. */
public interface HttpServerInfo {
    /** @return the base URL of the server, without a trailing slash */
    String getBaseUrl();
}
