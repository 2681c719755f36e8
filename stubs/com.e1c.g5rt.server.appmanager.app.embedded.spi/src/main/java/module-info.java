/** The SPI through which other server modules hand in applications bundled with the server. */
module com.e1c.g5rt.server.appmanager.app.embedded.spi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.app.manager.domain;

    exports com.e1c.g5rt.server.appmanager.app.embedded.spi;
}
