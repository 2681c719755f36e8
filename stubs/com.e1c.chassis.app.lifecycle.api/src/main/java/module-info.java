/** Stand-in of the server module com.e1c.chassis.app.lifecycle.api: annotations for ordered bean activation. */
module com.e1c.chassis.app.lifecycle.api {
    exports com.e1c.chassis.app.lifecycle.api;
}
