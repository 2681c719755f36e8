/*
 * Runs binary-store operations for one application inside a runtime context obtained from
 * AppengineCaller. Every public method has the same shape: it calls the binary store and turns
 * ApplicationLoadingException or IncompatibleApplicationFormatException into
 * ApplicationInternalException. That exception carries an operation-specific localized message and
 * the original cause. Any other exception passes through unchanged, such as
 * ApplicationNotFoundException from the settings lookup. checkStorage also hands the store a
 * StorageErrorCollector, which the store calls back for each problem it reports.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationLoadingException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.application.IncompatibleApplicationFormatException;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector.IErrorHandler;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.StorageSizeInfo;
import static com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages;
import com.e1c.g5rt.server.operations.OperationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationBinaryStoreCaller")
public class ApplicationBinaryStoreCaller
{
	@Autowired
	private AppengineCaller caller;

	public void setStorageGcEnabled(G5ApplicationId id, boolean gcEnabled)
	{
		try
		{
			caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
				// gcEnabled is passed straight to runGc; this method does not interpret it.
				applicationRapi.getBinaryStore(appCtx).runGc(gcEnabled);
				return null;
			});
		}
		catch (ApplicationLoadingException | IncompatibleApplicationFormatException ex)
		{
			// The message is built lazily through the supplier, which captures only the id; the
			// caught exception is kept as the cause.
			throw new ApplicationInternalException(() -> Messages.cannotPerformGcForApplication(id), ex);
		}
	}

	public void reorganizeStorage(G5ApplicationId id)
	{
		try
		{
			caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
				applicationRapi.getBinaryStore(appCtx).reorganizeStorage();
				return null;
			});
		}
		catch (ApplicationLoadingException | IncompatibleApplicationFormatException ex)
		{
			throw new ApplicationInternalException(() -> Messages.cannotPerformStorageReorganizeForApplication(id), ex);
		}

	}

	public boolean isStorageInUse(G5ApplicationId id, UUID contentStorageId)
	{
		try
		{
			// The UUID is converted to the store's ContentStorageId before the call, and the
			// boolean result is returned as is.
			return caller.callWithRuntime(id, (applicationRapi, appCtx) -> applicationRapi.getBinaryStore(appCtx)
					.isStorageInUse(ContentStorageId.fromUUID(contentStorageId)));
		}
		catch (ApplicationLoadingException | IncompatibleApplicationFormatException ex)
		{
			throw new ApplicationInternalException(() -> Messages.cannotCheckStorageInUseForApplication(id), ex);
		}
	}

	@Nonnull
	public List<StorageSizeInfo> getStorageSizes(G5ApplicationId id)
	{
		try
		{
			// The mapping runs inside the runtime call, so the store's size records become
			// StorageSizeInfo values while the variant context is still active. The values are
			// storage UUID, size, temporary size and expired size, in that order.
			return caller.callWithRuntime(id, (applicationRapi, appCtx) -> applicationRapi.getBinaryStore(appCtx)
					.getStorageSizes()
					.stream()
					.map(i -> new StorageSizeInfo(
							i.getStorageId().toUUID(),
							i.getSize(),
							i.getTemporarySize(),
							i.getExpiredSize()
					))
					.collect(Collectors.toList())
			);
		}
		catch (ApplicationLoadingException | IncompatibleApplicationFormatException ex)
		{
			throw new ApplicationInternalException(() -> Messages.cannotGetStorageSizeForApplication(id), ex);
		}
	}

	@Nonnull
	public List<ILocalizedStringSupplier> checkStorage(G5ApplicationId id,
			boolean asyncCheck, OperationContext context)
	{
		try
		{
			// Created outside the runtime call so that the collected errors stay reachable after
			// the call returns.
			StorageErrorCollector collector = new StorageErrorCollector(context);
			boolean success = caller.callWithRuntime(id, (applicationRapi, appCtx) -> applicationRapi
					.getBinaryStore(appCtx)
					.checkStorage(asyncCheck, collector));

			// The store's boolean decides the result. On success an empty immutable list is
			// returned even if the collector received errors. Otherwise the collector's own list
			// is returned, not a copy. Either way every error has already been forwarded to the
			// operation context.
			return success ? Collections.emptyList() : collector.getErrors();
		}
		catch (ApplicationLoadingException | IncompatibleApplicationFormatException ex)
		{
			throw new ApplicationInternalException(() -> Messages.cannotPerformStorageCheckForApplication(id), ex);
		}
	}

	/**
	 * Collects storage check errors and forwards each of them to the operation context.
	 */
	private static class StorageErrorCollector implements IErrorHandler
	{
		/**
		 * Receives each error as soon as it is reported, whatever checkStorage finally returns.
		 */
		private final OperationContext messageConsumer;
		private final List<ILocalizedStringSupplier> messages = new ArrayList<>();

		StorageErrorCollector(OperationContext messageConsumer)
		{
			this.messageConsumer = messageConsumer;
		}

		public List<ILocalizedStringSupplier> getErrors()
		{
			return this.messages;
		}

		@Override
		public void blobNotFoundInStorage(IBlob blob, IContentStorage storage, String path)
		{
			// The blob id is read now, so the supplier holds only the id and not the blob.
			BlobId blobId = blob.id();

			reportError(() -> Messages.blobNotFoundInStorage(
					blobId.getBytes().toHexString(),
					storage,
					storage.getId(),
					path
			));
		}

		@Override
		public void blobLengthNotEqualMetadata(IBlob blob, IContentStorage storage, String path)
		{
			BlobId blobId = blob.id();
			// Read now rather than inside the supplier, so building the message later does not
			// touch the blob again.
			long blobLength = blob.contentLength();

			reportError(() -> Messages.blobLengthNotEqualMetadata(
					blobId.getBytes().toHexString(),
					storage,
					storage.getId(),
					path,
					blobLength
			));
		}

		@Override
		public void blobSignatureNotEqualMetadata(IBlob blob, IContentStorage storage, String path)
		{
			BlobId blobId = blob.id();

			reportError(() -> Messages.blobSignatureNotEqualMetadata(
					blobId.getBytes().toHexString(),
					storage,
					storage.getId(),
					path
			));
		}

		@Override
		public void blobCheckError(IBlob blob, IContentStorage storage, String path, Exception e)
		{
			BlobId blobId = blob.id();
			// Only the message text is captured, not the exception itself.
			String eMessage = e.getMessage();

			reportError(() -> Messages.blobCheckError(
					blobId.getBytes().toHexString(),
					storage,
					storage.getId(),
					path,
					eMessage
			));
		}

		@Override
		public void storageNotAvailable(IContentStorage storage)
		{
			reportError(() -> Messages.storageNotAvailable(storage, storage.getId()));
		}

		@Override
		public void entityBlobNotFoundInStorage(String contentClass, String contentMetadata, String contentPath,
				String contentEntityLink, String tableName, String targetStorage, BlobId blobId)
		{

			// Entity callbacks carry no IBlob, so the message is built from the entity's
			// descriptive strings and the hex form of the blob id.
			reportError(() -> Messages.entityBlobNotFoundInStorage(
					contentClass, contentMetadata, contentPath, contentEntityLink, tableName, targetStorage,
					blobId.getBytes().toHexString()
			));
		}

		@Override
		public void entityBlobSignatureNotEqualMetadata(String contentClass, String contentMetadata, String contentPath,
				String contentEntityLink, String tableName, String targetStorage, BlobId blobId)
		{
			reportError(() -> Messages.entityBlobSignatureNotEqualMetadata(
					contentClass, contentMetadata, contentPath, contentEntityLink, tableName, targetStorage,
					blobId.getBytes().toHexString()
			));
		}

		@Override
		public void entityBlobPersistentReferenceNotFound(String contentClass, String contentMetadata,
				String contentId, String contentPath, String tableName, BlobId blobId, boolean forceCheckReferences)
		{

			reportError(
					() -> Messages.entityBlobPersistentReferenceNotFound(
							contentClass, contentMetadata, contentId, contentPath, tableName,
							blobId.getBytes().toHexString(), forceCheckReferences
					)
			);
		}

		@Override
		public void persistentReferenceEntityNotFound(String contentClass, String contentMetadata, String contentId,
				String dbLink, String tableName, BlobId blobId, boolean forceCheckReferences)
		{
			reportError(() -> Messages.persistentReferenceEntityNotFound(
					contentClass, contentMetadata, contentId, dbLink, tableName, blobId.getBytes().toHexString(),
					forceCheckReferences
			));
		}

		/**
		 * Every callback ends here. The error is stored locally first and then passed to the
		 * context, so it is in the returned list even if addMessage throws.
		 */
		private void reportError(ILocalizedStringSupplier error)
		{
			messages.add(error);
			this.messageConsumer.addMessage(error);
		}

	}
}
