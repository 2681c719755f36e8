package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application archive cannot be read from the temporary storage. */
public class ArchiveDownloadException extends ApplicationBaseException {
    public ArchiveDownloadException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
