/**
 * The application manager's own API: the interfaces its beans implement, the listeners, requests,
 * values and exceptions; plus stand-ins of the server services behind some of these interfaces.
 */
module com.e1c.g5rt.server.appmanager.app.api {
    requires transitive com.e1c.annotations;
    requires transitive com.e1c.g5i18n;
    requires transitive com.e1c.g5rt.app.manager.domain;
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.server.operations;
    requires transitive com.e1c.g5rt.tempstorage.app.api;
    requires transitive application.runtime.server.rapi;
    requires transitive org.threeten.bp;
    requires spring.context;
    requires spring.core;
    requires org.slf4j;

    exports com.e1c.g5rt.server.appmanager.app.api;
    exports com.e1c.g5rt.server.appmanager.app.api.application;
    exports com.e1c.g5rt.server.appmanager.app.api.application.pult;
    exports com.e1c.g5rt.server.appmanager.app.api.operations;
    exports com.e1c.g5rt.server.appmanager.app.api.projectinfo;
    exports com.e1c.g5rt.server.appmanager.app.api.user;
    exports com.e1c.g5rt.server.appmanager.app.api.userlist;

    // The tests of the application manager read the notifications the stand-in sender delivered.
    exports com.e1c.g5rt.standin.appapi to com.e1c.g5rt.server.appmanager.app;
    opens com.e1c.g5rt.standin.appapi;
}
