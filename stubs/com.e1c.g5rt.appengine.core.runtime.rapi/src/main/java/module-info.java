/** Stand-in of the server module com.e1c.g5rt.appengine.core.runtime.rapi (see stubs/README section in the root README). */
module com.e1c.g5rt.appengine.core.runtime.rapi {
    // exports com.e1c.g5rt.appengine.core.runtime.rapi; (uncommented once the package holds a class)
}
