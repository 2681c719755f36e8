package com.e1c.g5rt.blobstorage.api;

/** The storage check contract: the check reports each problem it finds to an {@link IErrorHandler}. */
public interface IObjectStoreInspector {
    /** Receives the problems a storage check finds. */
    interface IErrorHandler {
        void blobNotFoundInStorage(IBlob blob, IContentStorage storage, String path);

        void blobLengthNotEqualMetadata(IBlob blob, IContentStorage storage, String path);

        void blobSignatureNotEqualMetadata(IBlob blob, IContentStorage storage, String path);

        void blobCheckError(IBlob blob, IContentStorage storage, String path, Exception e);

        void storageNotAvailable(IContentStorage storage);

        void entityBlobNotFoundInStorage(String contentClass, String contentMetadata, String contentPath,
                String contentEntityLink, String tableName, String targetStorage, BlobId blobId);

        void entityBlobSignatureNotEqualMetadata(String contentClass, String contentMetadata, String contentPath,
                String contentEntityLink, String tableName, String targetStorage, BlobId blobId);

        void entityBlobPersistentReferenceNotFound(String contentClass, String contentMetadata, String contentId,
                String contentPath, String tableName, BlobId blobId, boolean forceCheckReferences);

        void persistentReferenceEntityNotFound(String contentClass, String contentMetadata, String contentId,
                String dbLink, String tableName, BlobId blobId, boolean forceCheckReferences);
    }
}
