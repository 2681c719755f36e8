/**
 * Stand-in of the server module com.e1c.g5rt.server.appmanager.repo.external: the applications' shared records (state,
 * external settings, user lists), kept as JSON files.
 */
module com.e1c.g5rt.server.appmanager.repo.external {
    requires transitive com.e1c.g5rt.app.manager.domain;
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.server.appmanager.repo.instance;
    requires com.e1c.chassis.app.instance.api;
    requires spring.context;
    requires com.fasterxml.jackson.databind;
    requires org.slf4j;

    exports com.e1c.g5rt.server.appmanager.repo.external.api;
    opens com.e1c.g5rt.standin.repoexternal;
}
