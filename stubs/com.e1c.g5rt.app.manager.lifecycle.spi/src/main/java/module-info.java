/** Stand-in of the server module com.e1c.g5rt.app.manager.lifecycle.spi: the lifecycle actions other services contribute. */
module com.e1c.g5rt.app.manager.lifecycle.spi {
    requires transitive com.e1c.g5i18n;
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.app.manager.domain;
    requires spring.context;

    exports com.e1c.g5rt.app.manager.lifecycle.spi;
    opens com.e1c.g5rt.standin.lifecyclespi;
}
