/** Stand-in of the server module com.e1c.g5rt.tempstorage.app.api: temporary file storage by token. */
module com.e1c.g5rt.tempstorage.app.api {
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.g5rt.utils.common;
    requires com.fasterxml.jackson.databind;
    requires spring.beans;
    requires spring.context;

    exports com.e1c.g5rt.tempstorage.app.api;

    opens com.e1c.g5rt.standin.tempstorage;
}
