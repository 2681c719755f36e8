/*
 * Imports an archive's binary data through a BinaryDataReader and turns the reader's failures into
 * localized operation messages. importArchive streams the input to the reader and advances the
 * operation's progress once per batch. When the returned error map is non-empty,
 * reportImportErrors adds one message per error kind. Each message carries the number of affected
 * blobs and a shortened, quoted id list built by formatBlobIds.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.blobstorage.serialization.BinaryDataReader;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplicationImporter {

	private static final Logger LOGGER = LoggerFactory.getLogger("ApplicationImport"); //$NON-NLS-1$

	private final BinaryDataReader reader;

	ApplicationImporter(IBinaryDataImporter importer, ITimeService timeService) {
		// The reader gets the importer, the time service and the static "ApplicationImport"
		// logger.
		this.reader = new BinaryDataReader(importer, timeService, LOGGER);
	}

	public void importArchive(OperationContext op, InputStream stream) {
		// Progress grows by each batch's element count, so a batch of 50 items advances it by 50.
		Map<ObjectImportError, List<BlobId>> errors = reader.doImport(stream,
				(List<?> batch) -> op.advanceProgress(batch.size()));
		if (!errors.isEmpty()) {
			reportImportErrors(op, errors);
		}
	}

	private void reportImportErrors(OperationContext op, Map<ObjectImportError, List<BlobId>> errors) {
		for (Map.Entry<ObjectImportError, List<BlobId>> entry : errors.entrySet()) {
			ObjectImportError error = entry.getKey();

			// size counts every failing blob, while the id string shows at most ten of them.
			int size = entry.getValue().size();
			String blobIdsString = formatBlobIds(entry.getValue());
			ILocalizedStringSupplier message;
			// Three error kinds have dedicated messages; any other kind gets a generic message
			// that also receives the error value.
			switch (error) {
			case CONTENT_NOT_FOUND:
				message = () -> IMessageList.Messages.binary_data_import_error_content_not_found(size, blobIdsString);
				break;
			case CONTENT_SIGNATURE_MISMATCH:
				message = () -> IMessageList.Messages.binary_data_import_error_content_signature_mismatch(size,
						blobIdsString);
				break;
			case METADATA_MISMATCH:
				message = () -> IMessageList.Messages.binary_data_import_error_metadata_mismatch(size, blobIdsString);
				break;
			default:
				message = () -> IMessageList.Messages.binary_data_import_error(size, error, blobIdsString);
				break;
			}
			op.addMessage(message);
		}
	}

	/**
	 * Quotes each id and joins them with ", ". At the eleventh id it appends ", ... " and stops,
	 * so 12 ids give ten quoted ids followed by the ellipsis. An empty list gives an empty string.
	 */
	@Nonnull
	public static String formatBlobIds(List<BlobId> blobIds) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < blobIds.size(); ++i) {
			if (i == 10) {
				sb.append(", ... "); //$NON-NLS-1$
				break;
			}
			// The builder is empty only before the first id, so no separator leads the result.
			if (sb.length() != 0) {
				sb.append(", "); //$NON-NLS-1$
			}
			sb.append('"').append(blobIds.get(i)).append('"');
		}
		return sb.toString();
	}

}
