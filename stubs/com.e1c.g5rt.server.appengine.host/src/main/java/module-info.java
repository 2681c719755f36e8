/** Stand-in of the server module com.e1c.g5rt.server.appengine.host: runtime facts about hosted applications. */
module com.e1c.g5rt.server.appengine.host {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires spring.context;

    exports com.e1c.g5rt.server.appengine.host;

    opens com.e1c.g5rt.standin.appengine.host;
}
