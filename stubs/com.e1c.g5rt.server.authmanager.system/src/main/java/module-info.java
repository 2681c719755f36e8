/** Stand-in of the server module com.e1c.g5rt.server.authmanager.system (see stubs/README section in the root README). */
module com.e1c.g5rt.server.authmanager.system {
    // exports com.e1c.g5rt.server.authmanager.system; (uncommented once the package holds a class)
}
