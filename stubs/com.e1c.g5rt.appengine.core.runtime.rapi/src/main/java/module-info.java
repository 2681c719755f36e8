/** Stand-in of the server module com.e1c.g5rt.appengine.core.runtime.rapi: the engine's update exceptions. */
module com.e1c.g5rt.appengine.core.runtime.rapi {
    exports com.e1c.g5rt.appengine.core.runtime.rapi;
}
