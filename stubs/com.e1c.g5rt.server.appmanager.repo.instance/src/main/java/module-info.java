/** Stand-in of the server module com.e1c.g5rt.server.appmanager.repo.instance (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appmanager.repo.instance {
    // exports com.e1c.g5rt.server.appmanager.repo.instance.application; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.repo.instance.shared; (uncommented once the package holds a class)
}
