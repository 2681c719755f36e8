/** Stand-in of the server module com.e1c.g5rt.server.operations (see stubs/README section in the root README). */
module com.e1c.g5rt.server.operations {
    // exports com.e1c.g5rt.server.operations; (uncommented once the package holds a class)
}
