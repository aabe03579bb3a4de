/*
 * Stores binary content in a content storage and records each blob in a repository. The create
 * methods turn text (as UTF-8), base64, byte strings or streams into a stream plus a byte length
 * and a default content type. They then call storeBlob, which inserts a row, uploads through a
 * SHA-256 signing stream, reuses existing content with the same signature in the same storage, and
 * updates the row; on failure it removes the uploaded copy and the row. Multipart uploads keep
 * their parts as files in a per-blob temp directory and list them on a transient blob; the
 * expected order is createMultipartUpload, any number of uploadPart calls, then
 * completeMultipartUpload or abortMultipartUpload. Repository locks per blob id, per multipart
 * blob and per signature plus storage serialize concurrent work on the same data.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobRepository;
import com.e1c.g5rt.appengine.binary.runtime.internal.ContentLocator;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.binary.runtime.internal.UploadPart;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectException;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectHandle;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectSettings;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectUploadException;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.IMessageList.Messages;
import com.e1c.g5rt.appengine.core.lock.runtime.LockHandle;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.Transaction;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.appliedobjects.stdlib.runtime.encoding.Base64Encoding;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.blobstorage.api.InsufficientBlobContentException;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.G5Strings;
import com.e1c.g5rt.utils.common.io.FileUtils;
import com.e1c.g5rt.utils.common.io.IOUtils;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import java8.util.Comparators;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

@RuntimeComponent
public final class BinaryObjectStore
{
	/**
	 * Used for stream input, and by storeBlob and multipart uploads whenever the given type is
	 * null or empty.
	 */
	private static final String DEFAULT_BINARY_CONTENT_TYPE = "application/octet-stream";
	/**
	 * Also the default for the base64 and ByteString overloads, not only for text.
	 */
	private static final String DEFAULT_TEXT_CONTENT_TYPE = "text/plain";
	
	private final BlobRepository repository;
	private final IContentStorageProvider storageProvider;
	private final TransactionManager transactionManager;

	@Inject
	public BinaryObjectStore(BlobRepository repository,
			IContentStorageProvider storageProvider, TransactionManager transactionManager)
	{
		this.repository = repository;
		this.storageProvider = storageProvider;
		this.transactionManager = transactionManager;
	}

	/**
	 * Uses the binary default type, no settings and no expiration.
	 */
	public BinaryObjectHandle createFromStream(InputStream stream, long contentLength,
			boolean uploadedFromClient)
	{
		return createFromStream(stream,
			contentLength,
			DEFAULT_BINARY_CONTENT_TYPE,
			null,
			uploadedFromClient,
			null);
	}

	public BinaryObjectHandle createFromStream(InputStream stream, long contentLength, String contentType,
			boolean uploadedFromClient)
	{
		// Unlike the six-argument overload, which substitutes the default, this one throws on a
		// null or empty type.
		G5Preconditions.checkIsNotNullOrEmpty(contentType, "Content type should not be null or empty."); //$NON-NLS-1$

		return createFromStream(stream,
			contentLength,
			contentType,
			null,
			uploadedFromClient,
			null);
	}

	/**
	 * contentLength must equal the number of bytes the stream will supply; a shorter stream makes
	 * storeBlob fail with an upload exception. A timeout becomes an absolute expiration on the
	 * repository clock: if now is T and the timeout is 30 s, insertBlob receives T+30 s.
	 */
	public BinaryObjectHandle createFromStream(InputStream stream, long contentLength,
			@Nullable String contentType, @Nullable BinaryObjectSettings settings,
			boolean uploadedFromClient, @Nullable Duration timeout)
	{
		G5Preconditions.checkArgumentNotNull(stream, "Input stream should not be null."); //$NON-NLS-1$
		Preconditions.checkArgument(contentLength >= 0,
			"Content length should be greater then or equal to 0."); //$NON-NLS-1$

		// Null and "" both become application/octet-stream.
		contentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_BINARY_CONTENT_TYPE : contentType;

		IBlob storedBlob = createBlob(contentLength, contentType,
			/*uploadedFromClient*/false,
			settings == null ? null : settings.toBlobProperties(),
			stream,
			timeout == null ? null : repository.now().plus(timeout));

		// The handle pairs the stored blob with the caller's flag.
		return new BinaryObjectHandle(storedBlob, uploadedFromClient);
	}

	public BinaryObjectHandle createFromText(String text, boolean uploadedFromClient)
	{
		return createFromText(
			text,
			DEFAULT_TEXT_CONTENT_TYPE,
			null,
			uploadedFromClient,
			null);
	}

	public BinaryObjectHandle createFromText(String text, String contentType,
			boolean uploadedFromClient)
	{
		// An explicit type must be non-empty here; the full overload would default it instead.
		Preconditions.checkArgument(!G5Strings.isNullOrEmpty(contentType),
			"Content type should not be null or empty."); //$NON-NLS-1$

		return createFromText(text, contentType,
			null, uploadedFromClient, null);
	}

	/**
	 * The length passed on is the UTF-8 byte count, not the character count.
	 */
	public BinaryObjectHandle createFromText(String text, @Nullable String contentType,
			@Nullable BinaryObjectSettings settings, boolean uploadedFromClient,
			@Nullable Duration timeout)
	{
		G5Preconditions.checkArgumentNotNull(text, "Content should not be null."); //$NON-NLS-1$
		contentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_TEXT_CONTENT_TYPE : contentType;

		// For example, "é" is one character but two bytes, so the blob length is 2.
		ByteString bytes = ByteString.copyFromUtf8(text);

		IBlob storedBlob = createBlob(bytes.size(), contentType,
			/*uploadedFromClient*/false,
			settings == null ? null : settings.toBlobProperties(),
			bytes.newInput(),
			timeout == null ? null : repository.now().plus(timeout));

		return new BinaryObjectHandle(storedBlob, uploadedFromClient);
	}

	/**
	 * Decoded bytes are labelled text/plain unless a type is given.
	 */
	public BinaryObjectHandle createFromBase64(String base64, boolean uploadedFromClient)
	{
		return createFromBase64(base64,
			DEFAULT_TEXT_CONTENT_TYPE,
			null,
			uploadedFromClient,
			null);
	}

	public BinaryObjectHandle createFromBase64(String base64, String contentType,
			boolean uploadedFromClient)
	{
		Preconditions.checkArgument(!G5Strings.isNullOrEmpty(contentType),
			"Content type should not be null or empty."); //$NON-NLS-1$

		return createFromBase64(base64, contentType,
			null, uploadedFromClient, null);
	}

	public BinaryObjectHandle createFromBase64(String base64, @Nullable String contentType,
			@Nullable BinaryObjectSettings settings, boolean uploadedFromClient,
			@Nullable Duration timeout)
	{
		G5Preconditions.checkArgumentNotNull(base64, "Content should not be null."); //$NON-NLS-1$
		contentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_TEXT_CONTENT_TYPE : contentType;

		// The length comes from the decoded bytes: 8 base64 characters without padding decode to 6
		// bytes.
		ByteString bytes = Base64Encoding.decode(base64);

		IBlob storedBlob = createBlob(bytes.size(), contentType,
			/*uploadedFromClient*/false,
			settings == null ? null : settings.toBlobProperties(),
			bytes.newInput(),
			timeout == null ? null : repository.now().plus(timeout));

		return new BinaryObjectHandle(storedBlob, uploadedFromClient);
	}

	/**
	 * Byte strings also default to text/plain.
	 */
	public BinaryObjectHandle createFromByteString(ByteString content, boolean uploadedFromClient)
	{
		return createFromByteString(
			content,
			DEFAULT_TEXT_CONTENT_TYPE,
			null,
			uploadedFromClient,
			null);
	}

	public BinaryObjectHandle createFromByteString(ByteString content, String contentType,
			boolean uploadedFromClient)
	{
		Preconditions.checkArgument(!G5Strings.isNullOrEmpty(contentType),
			"Content type should not be null or empty."); //$NON-NLS-1$

		return createFromByteString(content, contentType,
			null, uploadedFromClient, null);
	}

	/**
	 * The byte string's own size is the length, so the stream always has exactly enough bytes.
	 */
	public BinaryObjectHandle createFromByteString(ByteString content, @Nullable String contentType,
			@Nullable BinaryObjectSettings settings, boolean uploadedFromClient,
			@Nullable Duration timeout)
	{
		G5Preconditions.checkArgumentNotNull(content, "Content should not be null."); //$NON-NLS-1$
		contentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_TEXT_CONTENT_TYPE : contentType;

		IBlob storedBlob = createBlob(content.size(), contentType,
			/*uploadedFromClient*/false,
			settings == null ? null : settings.toBlobProperties(),
			content.newInput(),
			timeout == null ? null : repository.now().plus(timeout));

		return new BinaryObjectHandle(storedBlob, uploadedFromClient);
	}

	public void setProperties(G5BinaryObjectRef ref, @Nullable BinaryObjectSettings settings)
	{
		G5Preconditions.checkArgumentNotNull(ref, "Reference should not be null."); //$NON-NLS-1$

		// Settings are converted to blob properties; a null settings object passes null
		// properties.
		setProperties(ref.id(), settings == null ? null : settings.toBlobProperties());
	}

	public void setProperties(BlobId id, BlobProperties properties)
	{
		// The update runs in its own transaction, committed only after updateProperties returns;
		// if it throws, try-with-resources closes the transaction uncommitted.
		try (Transaction tx = transactionManager.beginTransaction())
		{
			repository.updateProperties(id, properties);
			tx.commit();
		}
	}

	/**
	 * Загружает контент в хранилище если его не существует с указанными параметрами. Используется при импорте объектов.
	 */
	public void uploadContent(BlobId id, long length, @Nullable String contentType, InputStream data)
	{
		// The default is applied before comparing with an existing record, so an omitted type
		// matches a stored application/octet-stream record.
		contentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_BINARY_CONTENT_TYPE : contentType;

		// The per-id lock keeps two imports of the same id from both seeing no record and storing
		// twice.
		try (LockHandle lock = repository.lockBlobId(id))
		{
			ImmutableBlob old = repository.findBlob(id);

			// No record yet: the content is stored under the given id with no properties and no
			// expiration.
			if (old == null)
			{
				storeBlob(id, length, contentType, /*uploadedFromClient*/false,
					/*properties*/null, data, /* expirationTime */null);
			}
			else if (old.contentLength() != length
				|| !contentType.equals(old.contentType()))
			{
				// A record with a different length or type is a conflict; the data stream is not
				// read before throwing.
				if (BinaryService.LOG.isWarnEnabled())
				{
					BinaryService.LOG.warn("Failed to upload blob with id " + //$NON-NLS-1$
						"{}, content-length {}, content-type {}. " + //$NON-NLS-1$
						"Existing content-length {}, content-type {}.", //$NON-NLS-1$
						id, length, contentType, old.contentLength(),
						old.contentType());
				}

				throw new BinaryObjectUploadException(Messages.error_import_object_conflict(id));
			}
			else
			{
				// Same length and type: the stream is always read through the signing input so its
				// SHA-256 can be compared with the recorded signature, whether or not content is
				// restored.
				try (Sha256Signature.Input signInput = Sha256Signature.newInput(data))
				{
					IContentStorage storage = old.getStorage();

					// A null length means the content id is absent from storage; the bytes are
					// then uploaded under the recorded content id and type.
					boolean restore = storage.tryGetContentLength(old.contentId()) == null;
					if (restore)
					{
						if (BinaryService.LOG.isWarnEnabled())
						{
							BinaryService.LOG.warn("Blob with id {}, content-length {}, content-type {} not found in storage. Restoring it.", //$NON-NLS-1$
								id, length, contentType);
						}

						storage.upload(new BufferedInputStream(signInput), 
						        old.contentId(), 
						        old.contentType(),
						        length);
					}
					else
					{
						// Content is present, so the stream is only drained to finish the digest;
						// nothing is written.
						byte[] transferBuffer = new byte[8096];
						while (signInput.read(transferBuffer) >= 0)
						{
							// Контент уже есть в хранилище, поток только вычитывается для подсчёта подписи.
						}
					}

					// The computed digest must equal the recorded signature, otherwise the import
					// fails.
					if (!signInput.getSignature().getBytes().equals(old.signature()))
					{
						if (BinaryService.LOG.isWarnEnabled())
						{
							BinaryService.LOG.warn("Failed to upload blob with id {}, content-length {}, content-type {} - signature mismatch", //$NON-NLS-1$
								id, length, contentType);
						}
						// Restored bytes that do not match are removed, so the content stays missing.
						if (restore)
						{
							storage.delete(old.contentId());
						}
						throw new BinaryObjectUploadException(Messages.error_content_signature_not_equal_archive_signature(id));
					}
				}
				catch (IOException e)
				{
					// Read or upload I/O errors are rethrown unchecked.
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	public IBlob createBlob(long contentLength,
			@Nullable String contentType, boolean uploadedFromClient, @Nullable BlobProperties properties,
			InputStream dataStream, @Nullable Instant timeoutValue)
	{
		// Each call gets a fresh blob id; storeBlob does the work.
		return storeBlob(BlobId.createNew(), contentLength, contentType, uploadedFromClient, properties, dataStream,
			timeoutValue);
	}

	private IBlob storeBlob(BlobId id, long contentLength,
			@Nullable String contentType, boolean uploadedFromClient, @Nullable BlobProperties properties,
			InputStream dataStream,
			@Nullable Instant timeoutValue)
	{
		// Repeated here because createBlob is public and callers may pass a null type.
		String effectiveContentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_BINARY_CONTENT_TYPE : contentType;
		// One instant serves as the upload time and as both time arguments of getStorageId.
		Instant now = repository.now();

		// The provider picks the storage from length, type, client flag, time and properties;
		// deduplication below only looks within this same storage id.
		ContentStorageId storageId = storageProvider.getStorageId(
			contentLength, 
			effectiveContentType, 
			/*clientUpload*/uploadedFromClient, 
			now,
			now, 
			properties);

		IContentStorage storage = storageProvider.getStorage(storageId);

		ContentId contentId = ContentId.createNew();
		// Cleanup removes only this upload's own copy, never the content it was deduplicated onto.
		final ContentId uploadedContentId = contentId;

		// The row is inserted before uploading, with no signature yet; the expiration it returns
		// goes into the returned blob. If anything later fails, the catch deletes this row.
		Instant expirationTime = repository.insertBlob(
			id, 
			effectiveContentType, 
			contentLength, 
			uploadedFromClient, 
			now, 
			properties, 
			contentId, 
			/*signature*/null, 
			storageId, 
			/*parts*/null, 
			timeoutValue);

		try
		{
			// The digest is computed as the storage reads the stream, so the bytes are read only
			// once.
			Sha256Signature.Input signInput = Sha256Signature.newInput(dataStream);
			try
			{
				storage.upload(new BufferedInputStream(signInput), contentId, effectiveContentType, contentLength);
			}
			catch (InsufficientBlobContentException e)
			{
				// This exception is also caught by the outer catch, so the caller finally sees a
				// failed-upload exception with this one as its cause.
				throw new BinaryObjectUploadException(Messages.content_stream_does_not_contain_enough_bytes(), e);
			}

			Sha256Signature signature = signInput.getSignature();

			// при совпаденнии сигнатуры можно попробовать удалить или изменить ContentId блоба
			try (LockHandle lockHandle = repository.lockSignature(signature, storageId))
			{
				ContentId sameContentId = repository.findContentId(signature, storageId);
				if (sameContentId != null)
				{
					Long sameContentLength = storage.tryGetContentLength(sameContentId);
					// Content is reused only if it still exists and has the same length; a stale
					// match whose content is missing (null length) keeps the new copy.
					if (sameContentLength != null && sameContentLength == contentLength)
					{
						try
						{
							// The fresh copy is now redundant; if deleting it fails, it is
							// registered as a content reference under this signature and storage,
							// logged, and the blob still switches to the existing content.
							storage.delete(contentId);
						}
						catch (Exception dE)
						{
							repository.insertContentRef(contentId, storageId, signature);
							if (BinaryService.LOG.isWarnEnabled())
							{
								BinaryService.LOG.warn("Failed to delete content from storage " + storage, dE); //$NON-NLS-1$
							}
						}
						// uploadedContentId keeps the new id, so a later failure still cleans up
						// only the new copy.
						contentId = sameContentId;
					}
				}

				// The row gets the signature and the final content id, reused or new.
				repository.updateContent(id,
					contentLength, 
					signature, 
					storageId, 
					contentId);
			}

			// The returned blob is marked TRANSIENT.
			return new ImmutableBlob(
				id, 
				effectiveContentType, 
				contentLength, 
				uploadedFromClient, 
				now, 
				properties,
				BlobGeneration.TRANSIENT, 
				expirationTime, 
				contentId, 
				signature, 
				storageId, 
				/*parts*/null, 
				storageProvider);
		}
		catch (Exception e)
		{
			try
			{
				// Cleanup deletes the new copy only if storage still has it, then removes the row;
				// cleanup errors are attached as suppressed to the original failure.
				if (storage.tryGetContentLength(uploadedContentId) != null)
				{
					storage.delete(uploadedContentId);
				}
				repository.deleteBlob(id);
			}
			catch (Exception dE)
			{
				e.addSuppressed(dE);
			}

			if (BinaryService.LOG.isWarnEnabled())
			{
				BinaryService.LOG.warn("Failed upload to storage " + storage, e); //$NON-NLS-1$
			}

			// Every failure reaches the caller as a failed-upload exception naming the storage.
			throw new BinaryObjectUploadException(Messages.failed_upload_object_to_storage(storage), e);
		}
	}

	public IBlob createMultipartUpload(long contentLength, String contentType, boolean uploadedFromClient,
		@Nullable BlobProperties properties, InputStream dataStream, @Nullable Instant timeoutValue)
	{
		// The first chunk becomes part 0, written to a file in the blob's temp directory; the row
		// is stored with length 0, the transient storage id and a part list holding only that
		// part.
		contentType = G5Strings.isNullOrEmpty(contentType) ? DEFAULT_BINARY_CONTENT_TYPE : contentType;
		BlobId blobId = BlobId.createNew();
		Instant now = repository.now();
		ContentId contentId = ContentId.createNew();
		// A separate id names the first part's file.
		ContentId firstPartContentId = ContentId.createNew();

		File multipartDirectory = getTempDirectory(blobId);
		File firstPartFile = new File(multipartDirectory, firstPartContentId.getBlockFileName());
		UploadPart firstPart = UploadPart.of(0, contentLength, firstPartContentId);

		Instant expirationTime;
		try
		{
			// A directory that cannot be created shows up as a write failure in writeToFile.
			multipartDirectory.mkdir();
			// The file is written before the row is inserted, so a failed write leaves no row.
			writeToFile(dataStream, contentLength, firstPartFile);

			expirationTime = repository.insertBlob(
				blobId, 
				contentType, 
				/*contentLength*/0,
				uploadedFromClient, 
				now, 
				properties, 
				contentId, 
				/*signature*/null, 
				UploadPart.STORAGE_ID,
				Collections.singletonList(firstPart),
				timeoutValue);
		}
		catch (Exception e)
		{
			if (BinaryService.LOG.isWarnEnabled())
			{
				BinaryService.LOG.warn("Failed start multipart upload", e); //$NON-NLS-1$
			}

			// The directory and any partial file are removed; upload exceptions are rethrown as
			// they are, anything else is wrapped.
			deleteMultipartDirectory(multipartDirectory);
			if (e instanceof BinaryObjectUploadException)
				throw ((BinaryObjectUploadException)e);
			throw new BinaryObjectUploadException(Messages.upload_binary_data_error_occurred(), e);
		}

		// The caller gets a zero-length transient blob carrying the single first part.
		return new ImmutableBlob(
			blobId, 
			contentType, 
			/*contentLength*/0, 
			uploadedFromClient, 
			now, 
			properties, 
			BlobGeneration.TRANSIENT,
			expirationTime, 
			contentId, 
			/*signature*/null, 
			UploadPart.STORAGE_ID, 
			new UploadPart[]
			{ firstPart }, 
			storageProvider);
	}

	/**
	 * position is the part number; completion needs the numbers to run 0, 1, 2 … without gaps.
	 */
	public void uploadPart(BlobId blobId, long position, long contentLength, InputStream dataStream)
	{
		// Finishing or aborting deletes the directory, so a missing directory means the upload is
		// unknown or already ended.
		File multipartDirectory = getTempDirectory(blobId);
		if (!multipartDirectory.exists())
			throw new BinaryObjectUploadException(Messages.error_multipart_upload_not_found(blobId));

		ContentId partContentId = ContentId.createNew();
		File partFile = new File(multipartDirectory, partContentId.getBlockFileName());
		try
		{
			// The file is written outside the lock so a slow stream does not block other parts;
			// only the read-modify-write of the part list is locked.
			writeToFile(dataStream, contentLength, partFile);
			try (LockHandle lockHandle = repository.lockMultipart(blobId))
			{
				ImmutableBlob blob = repository.findBlob(blobId);
				// The blob must still be in transient storage; completed or aborted uploads are
				// rejected.
				if (blob == null || !blob.isTransientStorage())
					throw new BinaryObjectUploadException(Messages.error_multipart_upload_not_found(blobId));
				UploadPart[] existingParts = blob.getParts();
				if (existingParts == null)
					throw new IllegalStateException("Multipart upload parts are null");

				// Удаляем блок на этом положении (если уже загружен)
				List<UploadPart> updatedParts = new ArrayList<>(existingParts.length + 1);
				// Re-sending a position replaces its entry: parts {0, 1} plus position 1 give {0,
				// new 1}.
				for (UploadPart part : existingParts)
				{
					if (part.getPartNumber() != position)
						updatedParts.add(part);
				}
				updatedParts.add(UploadPart.of(position, contentLength, partContentId));
				repository.updateParts(blobId, updatedParts);
			}
		}
		catch (Exception e)
		{
			// On any failure the new part's file is deleted; upload exceptions pass through,
			// others are wrapped.
			partFile.delete();
			if (e instanceof BinaryObjectUploadException)
				throw ((BinaryObjectUploadException)e);
			throw new BinaryObjectUploadException(Messages.upload_binary_data_error_occurred(), e);
		}
	}

	public void completeMultipartUpload(BlobId blobId)
	{
		// Completion takes the same lock as uploadPart, so no part can be added while parts are
		// being joined.
		try (LockHandle lockHandle = repository.lockMultipart(blobId))
		{
			ImmutableBlob blob = repository.findBlob(blobId);
			if (blob == null)
				throw new IllegalStateException("Multipart upload of " + blobId + " not found");
			// A blob that is no longer transient was completed earlier, so repeated calls do
			// nothing.
			if (!blob.isTransientStorage())
				return; // already completed
			UploadPart[] parts = blob.getParts();
			if (parts == null)
				throw new IllegalStateException("Multipart upload parts are null");

			List<UploadPart> partList = new ArrayList<>(Arrays.asList(parts));
			// Parts are joined in part-number order, and the total length is their sum: parts of
			// 5, 3 and 2 bytes give 10.
			Collections.sort(partList, Comparators.comparingLong(UploadPart::getPartNumber));
			long contentLength = StreamSupport.stream(partList)
					.collect(Collectors.summingLong(UploadPart::contentLength));

			// The storage is chosen from the total length and the blob's stored type, client flag,
			// upload time and properties.
			ContentStorageId targetStorageId = storageProvider.getStorageId(
				     contentLength, 
				     blob.contentType(), 
				     blob.uploadedFromClient(),
				     blob.uploadTime(), 
				     blob.uploadTime(), 
				     blob.properties());

			ContentId targetContentId = ContentId.createNew();

			File dir = getTempDirectory(blobId);
			// The joined file goes into the same temp directory, named after the target content
			// id.
			File tempBlobFile = new File(dir, targetContentId.getBlockFileName());
			try
			{
  			// Собираем в файл
  			Sha256Signature signature;
  			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempBlobFile));
  					Sha256Signature.Output signedOutput = Sha256Signature.newOutput(outputStream))
  			{
  				// After sorting, the part at index i must have number i: numbers {0, 2} fail at
  				// index 1 with part #1 not found.
  				for (int i = 0; i < partList.size(); i++)
  				{
  					UploadPart part = partList.get(i);
  					if (i != part.getPartNumber())
  						throw new IllegalStateException("Part #" + i + " of upload " + blobId + " not found");
  
  					File partFile = new File(dir, part.getContentId().getBlockFileName());
  					try (InputStream input = new FileInputStream(partFile))
  					{
  						// A part file shorter than its recorded length aborts completion.
  						if (IOUtils.copy(input, signedOutput, part.contentLength()) != part.contentLength())
  							throw new BinaryObjectUploadException(Messages.content_stream_does_not_contain_enough_bytes());
  					}
  				}
  				signedOutput.flush();
  				signature = signedOutput.getSignature();
  			}
  			catch (IOException e)
  			{
  				throw new BinaryObjectUploadException(Messages.upload_binary_data_error_occurred(), e);
  			}
  
  			try (LockHandle lock = repository.lockSignature(signature, targetStorageId))
  			{
  				// If identical content already exists in the target storage, the blob points to
  				// it, no upload happens, and the directory is removed.
  				ContentId sameContentId = repository.findContentId(signature, targetStorageId);
  				if (sameContentId != null)
  				{
  					// Find existing
  					repository.updateContent(blob.id(), contentLength, signature, targetStorageId, sameContentId);
  					deleteMultipartDirectory(dir);
  					return;
  				}
  
  				IContentStorage storage = storageProvider.getStorage(targetStorageId);
  
  				// A content reference is recorded before the upload and removed again in the same
  				// transaction that links the blob to the content.
  				ContentLocator contentLocator = repository.insertContentRef(targetContentId, targetStorageId, signature);
  				try
  				{
  					// The length is taken from the joined file.
  					storage.upload(tempBlobFile, targetContentId, blob.contentType());
  				}
  				catch (Exception e)
  				{
  					try
  					{
  						// Cleanup runs only while the storage reports itself available; otherwise
  						// the reference and any partial content are left as they are.
  						if (storage.isAvailable())
  						{
  							if (storage.tryGetContentLength(targetContentId) != null)
  							{
  								storage.delete(targetContentId);
  							}
  							repository.deleteContentRef(contentLocator.getStorageId(), contentLocator.getContentId());
  						}
  					}
  						catch (Exception dE)
  						{
  							e.addSuppressed(dE);
  						}
  
  					if (BinaryService.LOG.isWarnEnabled())
  					{
  						BinaryService.LOG.warn("Failed upload to storage " + storage, e); //$NON-NLS-1$
  					}
  
  					throw new BinaryObjectUploadException(Messages.failed_upload_file_to_storage(storage, tempBlobFile.toString()), e);
  				}
  
  				// updateContent and deleteContentRef commit together; the temp directory is
  				// deleted only after the commit.
  				try (Transaction tx = transactionManager.beginTransaction())
  				{
  					repository.updateContent(blob.id(), contentLength, signature, targetStorageId,
  							targetContentId);
  						repository.deleteContentRef(contentLocator.getStorageId(), contentLocator.getContentId());
  						tx.commit();
  
  					deleteMultipartDirectory(dir);
  				}
  			}
			}
			catch (Exception e)
			{
  			try
  			{
  				// Only the joined file is removed here; the part files are not touched, and the
  				// original exception is rethrown.
  				if (tempBlobFile.exists())
  				{
  					tempBlobFile.delete();
  				}
  			}
  			catch (Exception dE)
  			{
  				e.addSuppressed(dE);
  			}
  			throw e;
			}
		}
	}

	public void abortMultipartUpload(BlobId id)
	{
		// Under the multipart lock, a missing or already finished upload is left alone; otherwise
		// the directory and then the row are removed.
		try (LockHandle lockHandle = repository.lockMultipart(id))
		{
			ImmutableBlob blob = repository.findBlob(id);
			if (blob == null || !blob.isTransientStorage())
				return; // already aborted

			File multipartDirectory = getTempDirectory(id);
			deleteMultipartDirectory(multipartDirectory);

			repository.deleteBlob(id);
		}
	}

	/**
	 * @param id идентификатор BLOB-объекта
	 */
	public void delete(BlobId id)
	{
		// Only the repository is called here; no storage call is made.
		repository.deleteBlob(id);
	}

	/**
	 * @param blobId идентификатор BLOB-объекта
	 * @param expirationTime время окончания срока действия 
	 */
	public boolean updateExpiration(BlobId blobId, Instant expirationTime)
	{
		// Returns whatever the repository reports for setting the expiration.
		return repository.setExpiration(blobId, expirationTime);
	}

	public void deleteAll(Set<BlobId> ids)
	{
		// Ids are deleted one by one with no transaction, so a failure partway leaves the earlier
		// ids deleted.
		ids.forEach(repository::deleteBlob);
	}

	private File getTempDirectory(BlobId blobId)
	{
		File tempDirPath = new File(storageProvider.getTempStorageDirectoryPath());
		// The directory name is "m_" plus the hex of the id bytes, so uploadPart, completion and
		// abort can find it from the id alone.
		return new File(tempDirPath, "m_" + blobId.getBytes().toHexString()); //$NON-NLS-1$
	}

	private void writeToFile(InputStream dataStream, long contentLength, File partFile)
	{
		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(partFile)))
		{
			// At most contentLength bytes are copied; fewer is an error, and extra bytes stay
			// unread in the stream.
			if (IOUtils.copy(dataStream, outputStream, contentLength) != contentLength)
				throw new BinaryObjectUploadException(Messages.content_stream_does_not_contain_enough_bytes());
		}
		catch (IOException e)
		{
			throw new BinaryObjectUploadException(Messages.failed_to_write_temp_file(partFile.toString()), e);
		}
	}

	public IBlob load(BlobId blobId)
	{
		// A missing blob is an error; otherwise a transient copy is made and inserted with the
		// same id, content, signature info and storage, keeping the original expiration.
		ImmutableBlob blob = repository.findBlob(blobId);
		if (blob == null)
			throw new BinaryObjectException(Messages.blob_object_load_error_occurred());

		ImmutableBlob loaded = blob.copyTransient();

		repository.insertBlob(
			loaded.id(), 
			loaded.contentType(), 
			loaded.contentLength(), 
			loaded.uploadedFromClient(), 
			loaded.uploadTime(), 
			loaded.properties(),
			loaded.contentId(), 
			loaded.signatureInfo(), 
			loaded.storageId(), 
			/*parts*/null, 
			blob.expirationTime());

		return loaded;
	}

	static boolean deleteMultipartDirectory(File multipartDirectory)
	{
		if (multipartDirectory.exists())
		{
			// A failed deletion is only logged at info level, never thrown.
			if (!FileUtils.deleteDir(multipartDirectory))
			{
				if (BinaryService.LOG.isInfoEnabled())
				{
					BinaryService.LOG.info("Failed to delete multipart directory {}", multipartDirectory); //$NON-NLS-1$
				}
			}
			return false;
		}
		return true;
	}
}
