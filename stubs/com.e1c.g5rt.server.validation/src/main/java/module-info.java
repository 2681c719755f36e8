/** Stand-in of the server module com.e1c.g5rt.server.validation (see stubs/README section in the root README). */
module com.e1c.g5rt.server.validation {
    // exports com.e1c.g5rt.server.validation.api; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.validation.config; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.validation.spi; (uncommented once the package holds a class)
}
