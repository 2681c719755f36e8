/**
 * Stand-in of the server module com.e1c.g5rt.appengine.core.context.rapi:
 * the engine's application, client and call contexts.
 */
module com.e1c.g5rt.appengine.core.context.rapi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive org.threeten.bp;

    exports com.e1c.g5.runtime.core.context.rapi;
}
