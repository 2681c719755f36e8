/** Stand-in of the server module com.e1c.g5rt.server.appmanager.repo.instance: the instance's application records, kept as JSON files. */
module com.e1c.g5rt.server.appmanager.repo.instance {
    requires transitive com.e1c.g5rt.app.manager.domain;
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive spring.tx;
    requires spring.beans;
    requires spring.context;
    requires com.e1c.chassis.app.instance.api;
    requires com.fasterxml.jackson.databind;

    exports com.e1c.g5rt.server.appmanager.repo.instance.application;
    exports com.e1c.g5rt.server.appmanager.repo.instance.shared;
    exports com.e1c.g5rt.standin.repoinstance to com.e1c.g5rt.server.appmanager.repo.external;
    opens com.e1c.g5rt.standin.repoinstance;
}
