/** Stand-in of the server module core.designtime.espi (see stubs/README section in the root README). */
module core.designtime.espi {
    // exports com.e1c.g5.runtime.core.designtime.espi; (uncommented once the package holds a class)
}
