/** Stand-in of the server module com.e1c.g5rt.ans.core.designtime: the analytics storage and its export. */
module com.e1c.g5rt.ans.core.designtime {
    requires transitive com.e1c.g5rt.datalayer.database;
    requires transitive com.e1c.g5rt.utils.common;
    requires transitive datalayer;

    exports com.e1c.g5rt.ans.core.designtime.common;
}
