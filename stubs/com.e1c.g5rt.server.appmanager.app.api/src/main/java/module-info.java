/** Stand-in of the server module com.e1c.g5rt.server.appmanager.app.api (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appmanager.app.api {
    // exports com.e1c.g5rt.server.appmanager.app.api; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.app.api.application; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.app.api.application.pult; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.app.api.operations; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.app.api.projectinfo; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.app.api.user; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.server.appmanager.app.api.userlist; (uncommented once the package holds a class)
}
