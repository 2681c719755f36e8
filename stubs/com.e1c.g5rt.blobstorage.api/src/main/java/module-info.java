/** Stand-in of the server module com.e1c.g5rt.blobstorage.api: the blob store's API types. */
module com.e1c.g5rt.blobstorage.api {
    requires transitive com.e1c.g5rt.utils.common;

    exports com.e1c.g5rt.blobstorage.api;
}
