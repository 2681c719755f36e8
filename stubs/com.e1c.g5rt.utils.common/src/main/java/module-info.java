/** Stand-in of the server module com.e1c.g5rt.utils.common (see stubs/README section in the root README). */
module com.e1c.g5rt.utils.common {
    // exports com.e1c.g5rt.utils.common; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.utils.common.io; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.utils.common.time; (uncommented once the package holds a class)
    // exports com.e1c.g5rt.bytes; (uncommented once the package holds a class)
}
