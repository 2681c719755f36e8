/** Stand-in of the server module application.runtime.server.rapi (see stubs/README section in the root README). */
module application.runtime.server.rapi {
    // exports com.e1c.g5rt.appengine.application.server.rapi; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.appengine.application.server.rapi.entry; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.appengine.application.server.rapi.reflection; (uncommented once the package holds a class)
}
