/** Stand-in of the server module com.e1c.g5rt.server.appengine.context (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appengine.context {
    // exports com.e1c.g5rt.server.appengine.context; (uncommented once the package holds a class)
}
