/** Stand-in of the server module com.e1c.g5rt.appengine.core.pult.rapi: application statistics. */
module com.e1c.g5rt.appengine.core.pult.rapi {
    requires transitive com.e1c.g5rt.appengine.core.context.rapi;

    exports com.e1c.g5rt.appengine.core.pult.rapi;
}
