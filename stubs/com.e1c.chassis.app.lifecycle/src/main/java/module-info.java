/** Stand-in of the server's runtime, which creates the application manager's context and runs it. */
module com.e1c.chassis.app.lifecycle {
    requires spring.context;
    requires spring.beans;
    requires spring.core;
    requires org.slf4j;
    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.runtime.api;
    requires com.e1c.g5rt.server.appmanager.app.embedded.spi;
    requires com.e1c.g5rt.app.manager.domain;
    requires com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.usermanager.api;
    requires com.e1c.g5rt.server.appmanager.app.api;

    exports com.e1c.chassis.app.lifecycle;
    exports com.e1c.g5rt.standin.lifecycle;
    opens com.e1c.g5rt.standin.lifecycle;
    opens standin.console;
}
