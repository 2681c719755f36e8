/** Stand-in of the server module com.e1c.g5rt.appengine.core.paas.espi: required, but no package of it is used. */
module com.e1c.g5rt.appengine.core.paas.espi {
}
