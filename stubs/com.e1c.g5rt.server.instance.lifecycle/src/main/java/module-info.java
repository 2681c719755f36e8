/** Stand-in of the server module com.e1c.g5rt.server.instance.lifecycle (see stubs/README section in the root README). */
module com.e1c.g5rt.server.instance.lifecycle {
    // exports com.e1c.g5rt.server.instance.lifecycle; (uncommented once the package holds a class)
}
