/** Stand-in of the server module com.e1c.chassis.app.runtime.api (see stubs/README section in the root README). */
module com.e1c.chassis.app.runtime.api {
    // exports com.e1c.chassis.app.runtime.api; (uncommented once the package holds a class)
    // exports com.e1c.chassis.gears.base; (uncommented once the package holds a class)
    // exports com.e1c.chassis.gears.concurrent; (uncommented once the package holds a class)
    // exports com.e1c.chassis.gears.io; (uncommented once the package holds a class)
    // exports com.e1c.chassis.gears.time; (uncommented once the package holds a class)
}
