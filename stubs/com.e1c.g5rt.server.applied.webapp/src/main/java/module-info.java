/** Stand-in of the server module com.e1c.g5rt.server.applied.webapp (see stubs/README section in the root README). */
module com.e1c.g5rt.server.applied.webapp {
    // exports com.e1c.g5rt.server.applied.webapp; (uncommented once the package holds a class)
}
