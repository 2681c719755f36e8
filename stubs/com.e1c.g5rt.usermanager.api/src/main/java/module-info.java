/** Stand-in of the server module com.e1c.g5rt.usermanager.api: the server's user manager. */
module com.e1c.g5rt.usermanager.api {
    requires com.e1c.chassis.app.instance.api;
    requires spring.context;
    requires spring.beans;
    requires com.fasterxml.jackson.databind;

    exports com.e1c.g5rt.usermanager.api;

    opens com.e1c.g5rt.standin.usermanager;
}
