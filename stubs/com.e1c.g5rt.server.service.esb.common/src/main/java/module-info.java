/** Stand-in of the server module com.e1c.g5rt.server.service.esb.common (see stubs/README section in the root README). */
module com.e1c.g5rt.server.service.esb.common {
    // exports com.e1c.g5rt.server.service.esb.common; (uncommented once the package holds a class)
}
