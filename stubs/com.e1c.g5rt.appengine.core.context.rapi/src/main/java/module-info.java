/** Stand-in of the server module com.e1c.g5rt.appengine.core.context.rapi (see stubs/README section in the root README). */
module com.e1c.g5rt.appengine.core.context.rapi {
    // exports com.e1c.g5.runtime.core.context.rapi; (uncommented once the package holds a class)
}
