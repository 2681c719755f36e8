/** Stand-in of the server module com.e1c.g5rt.server.service.scheduledjob: the scheduled-job autostart switch. */
module com.e1c.g5rt.server.service.scheduledjob {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.chassis.app.instance.api;
    requires spring.beans;
    requires spring.context;

    exports com.e1c.g5rt.server.service.scheduledjob;

    opens com.e1c.g5rt.standin.scheduledjob;
}
