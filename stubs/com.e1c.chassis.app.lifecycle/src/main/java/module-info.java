/** Stand-in of the server's runtime, which creates the application manager's context and runs it. */
module com.e1c.chassis.app.lifecycle {
    requires spring.context;
    requires spring.beans;
    requires spring.core;
    requires org.slf4j;
    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.runtime.api;

    exports com.e1c.chassis.app.lifecycle;
}
