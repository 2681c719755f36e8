/** Stand-in of the server module com.e1c.g5rt.blobstorage.serialization (see stubs/README section in the root README). */
module com.e1c.g5rt.blobstorage.serialization {
    // exports com.e1c.g5rt.blobstorage.serialization; (uncommented once the package holds a class)
}
