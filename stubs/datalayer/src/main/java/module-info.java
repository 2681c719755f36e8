/** Stand-in of the server module datalayer: the data-access layer handle. */
module datalayer {
    requires spring.context;

    exports com.e1c.g5.datalayer;

    opens com.e1c.g5rt.standin.datalayer;
}
