/** Stand-in of the server module com.e1c.g5rt.server.http.server (see stubs/README section in the root README). */
module com.e1c.g5rt.server.http.server {
    // exports com.e1c.g5rt.server.http.server.info; (uncommented once the package holds a class)
}
