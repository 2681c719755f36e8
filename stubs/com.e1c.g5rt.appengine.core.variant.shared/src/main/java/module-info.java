/**
 * Stand-in of the server module com.e1c.g5rt.appengine.core.variant.shared:
 * application ids, user identities, archive versions and thread contexts.
 */
module com.e1c.g5rt.appengine.core.variant.shared {
    requires transitive com.e1c.g5rt.utils.common;
    requires org.slf4j;

    exports com.e1c.g5rt.appengine.core.variant.shared;
    exports com.e1c.g5rt.appengine.core.variant.shared.application;
    exports com.e1c.g5rt.appengine.core.variant.shared.identity;
}
