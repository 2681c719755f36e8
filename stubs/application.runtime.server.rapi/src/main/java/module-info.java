/** Stand-in of the server module application.runtime.server.rapi: the engine's API. */
module application.runtime.server.rapi {
    requires transitive com.e1c.g5rt.appengine.core.context.rapi;
    requires transitive com.e1c.g5rt.appengine.core.pult.rapi;
    requires transitive g5rt.core.prjsource.common.espi;
    requires transitive core.appreflection.runtime.espi;
    requires transitive com.e1c.g5rt.blobstorage.api;

    exports com.e1c.g5rt.appengine.application.server.rapi;
    exports com.e1c.g5rt.appengine.application.server.rapi.entry;
    exports com.e1c.g5rt.appengine.application.server.rapi.reflection;
}
