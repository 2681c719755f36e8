package com.e1c.g5rt.server.service.objectstore.api;

import com.e1c.g5rt.blobstorage.api.IExportObject;

import java.util.regex.Pattern;

/**
 * Stand-in: the server's object filter matching. A filter is a regular expression that the hex form of the blob id
 * must match as a whole.
 */
public final class ObjectStoreMatcher {
    private ObjectStoreMatcher() {
    }

    public static boolean matches(String filter, IExportObject object) {
        return Pattern.matches(filter, object.id().toString());
    }
}
