/** Stand-in of the server module com.e1c.g5rt.server.service.objectstore.api (see stubs/README section in the root README). */
module com.e1c.g5rt.server.service.objectstore.api {
    // exports com.e1c.g5rt.server.service.objectstore.api; (uncommented once the package holds a class)
}
