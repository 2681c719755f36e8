/**
 * Stand-in of the server module com.e1c.g5rt.server.appengine.context:
 * the engine's context factory and context registry.
 */
module com.e1c.g5rt.server.appengine.context {
    requires transitive com.e1c.g5rt.appengine.core.context.rapi;
    requires spring.context;

    exports com.e1c.g5rt.server.appengine.context;

    opens com.e1c.g5rt.standin.appengine.context;
}
