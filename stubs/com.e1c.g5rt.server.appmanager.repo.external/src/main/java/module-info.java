/** Stand-in of the server module com.e1c.g5rt.server.appmanager.repo.external (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appmanager.repo.external {
    // exports com.e1c.g5rt.server.appmanager.repo.external.api; (uncommented once the package holds a class)
}
