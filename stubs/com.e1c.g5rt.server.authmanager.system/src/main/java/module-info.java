/** Stand-in of the server module com.e1c.g5rt.server.authmanager.system: the server's system authentication manager. */
module com.e1c.g5rt.server.authmanager.system {
    requires spring.context;

    exports com.e1c.g5rt.server.authmanager.system;

    opens com.e1c.g5rt.standin.authmanager;
}
