/** Stand-in of the server module com.e1c.g5rt.appengine.core.runtime.espi (see stubs/README section in the root README). */
module com.e1c.g5rt.appengine.core.runtime.espi {
}
