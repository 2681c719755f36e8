/** Stand-in of the server module com.e1c.g5rt.app.manager.lifecycle.spi (see stubs/README section in the root README). */
module com.e1c.g5rt.app.manager.lifecycle.spi {
    // exports com.e1c.g5rt.app.manager.lifecycle.spi; (uncommented once the package holds a class)
}
