/** Stand-in of the server module com.e1c.g5rt.server.appmanager.repo.cache: cheap reads of the application repositories. */
module com.e1c.g5rt.server.appmanager.repo.cache {
    requires transitive com.e1c.g5rt.app.manager.domain;
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.server.appmanager.repo.instance;
    requires com.e1c.g5rt.server.appmanager.repo.external;
    requires spring.context;

    exports com.e1c.g5rt.server.appmanager.repo.cache;
    opens com.e1c.g5rt.standin.repocache;
}
