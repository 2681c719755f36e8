/** Stand-in of the server module com.e1c.g5rt.server.http.server: facts about the HTTP server. */
module com.e1c.g5rt.server.http.server {
    requires spring.context;

    exports com.e1c.g5rt.server.http.server.info;

    opens com.e1c.g5rt.standin.httpserver;
}
