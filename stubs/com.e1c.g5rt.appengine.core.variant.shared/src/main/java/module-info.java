/** Stand-in of the server module com.e1c.g5rt.appengine.core.variant.shared (see stubs/README section in the root README). */
module com.e1c.g5rt.appengine.core.variant.shared {
    // exports com.e1c.g5rt.appengine.core.variant.shared; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.appengine.core.variant.shared.application; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.appengine.core.variant.shared.identity; (uncommented once the package holds a class)
}
