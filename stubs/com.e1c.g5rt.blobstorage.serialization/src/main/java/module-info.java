/** Stand-in of the server module com.e1c.g5rt.blobstorage.serialization: the binary data export format. */
module com.e1c.g5rt.blobstorage.serialization {
    requires transitive com.e1c.g5rt.blobstorage.api;
    requires transitive org.slf4j;

    exports com.e1c.g5rt.blobstorage.serialization;
}
