/** Stand-in of the server module com.e1c.chassis.app.runtime.api: the server runtime and the gears utilities. */
module com.e1c.chassis.app.runtime.api {
    requires org.slf4j;

    exports com.e1c.chassis.app.runtime.api;
    exports com.e1c.chassis.gears.base;
    exports com.e1c.chassis.gears.concurrent;
    exports com.e1c.chassis.gears.io;
    exports com.e1c.chassis.gears.time;
}
