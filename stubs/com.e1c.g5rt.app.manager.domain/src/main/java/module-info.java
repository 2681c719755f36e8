/** Stand-in of the server module com.e1c.g5rt.app.manager.domain (see stubs/README section in the root README). */
module com.e1c.g5rt.app.manager.domain {
    // exports com.e1c.g5rt.app.manager.domain.application; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.application.read; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.application.subscriptions; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.client; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.database; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.storage; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.user; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.app.manager.domain.userlist; (uncommented once the package holds a class)
}
