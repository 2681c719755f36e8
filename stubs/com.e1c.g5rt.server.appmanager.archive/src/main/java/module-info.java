/** Stand-in of the server module com.e1c.g5rt.server.appmanager.archive (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appmanager.archive {
    // exports com.e1c.g5rt.server.appmanager.archive; (uncommented once the package holds a class)
}
