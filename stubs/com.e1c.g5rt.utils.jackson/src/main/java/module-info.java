/** Stand-in of the server module com.e1c.g5rt.utils.jackson (see stubs/README section in the root README). */
module com.e1c.g5rt.utils.jackson {
    // exports com.e1c.g5rt.utils.jackson; (uncommented once the package holds a class)
}
