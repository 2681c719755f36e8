/** Stand-in of the server module com.e1c.g5rt.datalayer.database: database creation and connection failures. */
module com.e1c.g5rt.datalayer.database {
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.g5rt.utils.common;
    requires spring.beans;
    requires spring.context;

    exports com.e1c.g5rt.datalayer.database;

    opens com.e1c.g5rt.standin.database;
}
