/** Stand-in of the server module com.e1c.g5rt.server.appmanager.app.embedded.spi (see stubs/README section in the root README). */
module com.e1c.g5rt.server.appmanager.app.embedded.spi {
    // exports com.e1c.g5rt.server.appmanager.app.embedded.spi; (uncommented once the package holds a class)
}
