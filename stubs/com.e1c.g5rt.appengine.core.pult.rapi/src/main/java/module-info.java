/** Stand-in of the server module com.e1c.g5rt.appengine.core.pult.rapi (see stubs/README section in the root README). */
module com.e1c.g5rt.appengine.core.pult.rapi {
    // exports com.e1c.g5rt.appengine.core.pult.rapi; (uncommented once the package holds a class)
}
