package com.e1c.g5rt.blobstorage.api;

import java.io.IOException;
import java.util.List;

/** Enumerates the blobs of an application database together with their content. */
public interface IBinaryDataExporter extends AutoCloseable {
    /**
     * @param maxCount the page size
     * @param afterId the last id of the previous page, or null for the first page
     * @return up to {@code maxCount} objects ordered by id, all after {@code afterId}; exactly {@code maxCount}
     *         while more remain
     */
    List<IExportObject> export(int maxCount, BlobId afterId) throws IOException;

    /** @return a handle to the content of an object of a page */
    IContentFile getContent(IExportObject object);

    @Override
    void close();
}
