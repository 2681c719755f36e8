/** Stand-in of the server module com.e1c.g5rt.server.appmanager.archive: zip archives read and written with java.util.zip. */
module com.e1c.g5rt.server.appmanager.archive {
    requires transitive com.e1c.g5i18n;
    requires spring.context;

    exports com.e1c.g5rt.server.appmanager.archive;
    opens com.e1c.g5rt.standin.archive;
}
