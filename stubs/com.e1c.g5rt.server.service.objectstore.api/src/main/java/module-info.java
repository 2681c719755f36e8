/** Stand-in of the server module com.e1c.g5rt.server.service.objectstore.api: matching blobs to object filters. */
module com.e1c.g5rt.server.service.objectstore.api {
    requires transitive com.e1c.g5rt.blobstorage.api;

    exports com.e1c.g5rt.server.service.objectstore.api;
}
