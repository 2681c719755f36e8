/** Stand-in of the server module com.e1c.g5rt.server.appengine.host (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appengine.host {
    // exports com.e1c.g5rt.server.appengine.host; (uncommented once the package holds a class)
}
