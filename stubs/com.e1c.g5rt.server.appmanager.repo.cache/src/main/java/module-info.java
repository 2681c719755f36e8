/** Stand-in of the server module com.e1c.g5rt.server.appmanager.repo.cache (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appmanager.repo.cache {
    // exports com.e1c.g5rt.server.appmanager.repo.cache; (uncommented once the package holds a class)
}
