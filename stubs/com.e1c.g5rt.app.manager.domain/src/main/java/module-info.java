/**
 * The application manager's own model: application settings, states and their transitions,
 * versions, sources, initialization processes, read models, events and user lists.
 */
module com.e1c.g5rt.app.manager.domain {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.utils.crypto;
    requires transitive org.threeten.bp;
    requires transitive spring.core;
    requires com.fasterxml.jackson.databind;
    requires static lombok;

    exports com.e1c.g5rt.app.manager.domain.application;
    exports com.e1c.g5rt.app.manager.domain.application.read;
    exports com.e1c.g5rt.app.manager.domain.application.subscriptions;
    exports com.e1c.g5rt.app.manager.domain.client;
    exports com.e1c.g5rt.app.manager.domain.database;
    exports com.e1c.g5rt.app.manager.domain.storage;
    exports com.e1c.g5rt.app.manager.domain.user;
    exports com.e1c.g5rt.app.manager.domain.userlist;

    // Settings, states, processes and user lists are stored as JSON by the repositories.
    opens com.e1c.g5rt.app.manager.domain.application to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.app.manager.domain.application.subscriptions to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.app.manager.domain.storage to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.app.manager.domain.userlist to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.app.manager.domain.internal to com.fasterxml.jackson.databind;
}
