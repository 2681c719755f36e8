/** Stand-in of the server module com.e1c.chassis.app.instance.api: the server instance's directories and properties. */
module com.e1c.chassis.app.instance.api {
    requires spring.context;

    exports com.e1c.chassis.app.instance.api;

    opens com.e1c.g5rt.standin.instance;
}
