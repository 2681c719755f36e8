/** Stand-in of the server module com.e1c.g5rt.server.service.esb.common: the integration bus switch and data. */
module com.e1c.g5rt.server.service.esb.common {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.chassis.app.instance.api;
    requires spring.beans;
    requires spring.context;

    exports com.e1c.g5rt.server.service.esb.common;

    opens com.e1c.g5rt.standin.esb;
}
