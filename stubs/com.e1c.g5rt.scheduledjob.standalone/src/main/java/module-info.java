/** Stand-in of the server module com.e1c.g5rt.scheduledjob.standalone: scheduled-job storages and their export. */
module com.e1c.g5rt.scheduledjob.standalone {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.datalayer.database;
    requires transitive com.e1c.g5rt.utils.common;
    requires transitive datalayer;

    exports com.e1c.g5rt.scheduledjob.standalone;
    exports com.e1c.g5rt.scheduledjob.standalone.results;
    exports com.e1c.g5rt.scheduledjob.standalone.workset;
}
