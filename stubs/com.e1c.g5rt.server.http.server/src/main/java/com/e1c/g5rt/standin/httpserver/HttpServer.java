package com.e1c.g5rt.standin.httpserver;

import com.e1c.g5rt.server.http.server.info.HttpServerInfo;

import org.springframework.stereotype.Component;

/** Stand-in: the server's HTTP server, which serves nothing here; it reports the default local base URL. */
@Component("StandIn.HttpServer")
public class HttpServer implements HttpServerInfo {
    @Override
    public String getBaseUrl() {
        return "http://localhost:8080";
    }
}
