/** Stand-in of the server module com.e1c.chassis.app.lifecycle.api (see stubs/README section in the root README). */
module com.e1c.chassis.app.lifecycle.api {
    // exports com.e1c.chassis.app.lifecycle.api; (uncommented once the package holds a class)
}
