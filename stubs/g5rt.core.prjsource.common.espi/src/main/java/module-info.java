/** Stand-in of the server module g5rt.core.prjsource.common.espi (see stubs/README section in the root README). */
module g5rt.core.prjsource.common.espi {
    // exports com.e1c.g5.runtime.core.prjsource.common.espi; (uncommented once the package holds a class)
}
