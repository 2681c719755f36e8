/** Stand-in of the server module com.e1c.g5rt.server.service.eventlog: the server's event-log service. */
module com.e1c.g5rt.server.service.eventlog {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive org.threeten.bp;
    requires com.e1c.chassis.app.instance.api;
    requires spring.context;
    requires spring.beans;
    requires com.fasterxml.jackson.databind;
    requires java.xml;

    exports com.e1c.g5rt.server.service.eventlog;
    exports com.e1c.g5rt.eventlog.clientapi;
    exports com.e1c.g5rt.eventlog.clientapi.filters;

    opens com.e1c.g5rt.standin.eventlog;
}
