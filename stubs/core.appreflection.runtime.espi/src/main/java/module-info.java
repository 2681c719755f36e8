/** Stand-in of the server module core.appreflection.runtime.espi (see stubs/README section in the root README). */
module core.appreflection.runtime.espi {
    // exports com.e1c.g5.runtime.core.appreflection.runtime.espi; (uncommented once the package holds a class)
}
