/** Stand-in of the server module com.e1c.g5rt.utils.crypto (see stubs/README section in the root README). */
module com.e1c.g5rt.utils.crypto {
    // exports com.e1c.g5rt.utils.crypto; (uncommented once the package holds a class)
}
