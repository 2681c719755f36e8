/** Stand-in of the server module com.e1c.g5rt.server.applied.webapp: the web application registry. */
module com.e1c.g5rt.server.applied.webapp {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires spring.context;

    exports com.e1c.g5rt.server.applied.webapp;

    opens com.e1c.g5rt.standin.webapp;
}
