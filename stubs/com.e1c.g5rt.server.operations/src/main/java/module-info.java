/** Stand-in of the server module com.e1c.g5rt.server.operations: operations run on threads, results through Mono. */
module com.e1c.g5rt.server.operations {
    requires transitive reactor.core;
    requires transitive com.e1c.g5i18n;
    requires com.e1c.chassis.app.lifecycle.api;
    requires spring.beans;
    requires spring.context;
    requires org.slf4j;

    exports com.e1c.g5rt.server.operations;
    opens com.e1c.g5rt.standin.operations;
}
