/** Stand-in of the server module application.runtime.server: the application engine, keeping its data in files. */
module application.runtime.server {
    requires application.runtime.server.rapi;
    requires com.e1c.g5rt.appengine.core.runtime.rapi;
    requires com.e1c.g5rt.server.appengine.context;
    requires com.e1c.chassis.app.instance.api;
    requires spring.beans;
    requires spring.context;
    requires com.fasterxml.jackson.databind;

    opens com.e1c.g5rt.standin.runtime.server;
    // The tests of the application manager begin the client requests the stand-in engine runs.
    exports com.e1c.g5rt.standin.runtime.requests to com.e1c.g5rt.server.appmanager.app;
    opens com.e1c.g5rt.standin.runtime.requests;
}
