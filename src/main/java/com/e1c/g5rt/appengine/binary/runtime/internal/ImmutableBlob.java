/*
 * Holds a stored blob's metadata in final fields and reaches its content through the storage that
 * the provider returns for the storage id. The content-access methods (range read, URL, actual
 * length, full read and transient copy) first require a signature. A null signature is taken to
 * mean the object is not fully loaded. copyTransient makes a blob with a fresh id and TRANSIENT
 * generation that shares the content id, storage and parts of the original.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobContentLoadException;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IContentStorageProvider;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.google.common.base.Preconditions;

import java.io.InputStream;

import net.jcip.annotations.Immutable;

import org.threeten.bp.Instant;

/**
 * Неизменяемый BLOB.
 *
 */
@Immutable
public final class ImmutableBlob implements IBlob {

	private final BlobId blobId;
	private final String contentType;
	private final long contentLength;
	private final boolean uploadedFromClient;
	private final Instant uploadTime;
	@Nullable
	private final BlobProperties properties;
	private final BlobGeneration generation;
	@Nullable
	private final Instant expirationTime;
	private final ContentId contentId;
	@Nullable
	private final Sha256Signature signature;
	private final ContentStorageId storageId;
	private final IContentStorageProvider storageProvider;

	/**
	 * The same array reference is stored and returned by getParts, so element changes made through
	 * it are seen by every holder, including transient copies.
	 */
	@Nullable
	private final UploadPart parts[];

	public ImmutableBlob(
			final BlobId blobId,
			final String contentType,
			final long contentLength,
			final boolean uploadedFromClient,
			final Instant uploadTime,
			@Nullable final BlobProperties properties,
			final BlobGeneration generation,
			@Nullable final Instant expirationTime,
			final ContentId contentId,
			@Nullable final Sha256Signature signature,
			final ContentStorageId storageId,
			@Nullable final UploadPart parts[],
			final IContentStorageProvider storageProvider) {
		this.blobId = blobId;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.uploadedFromClient = uploadedFromClient;
		this.uploadTime = uploadTime;
		this.properties = properties;
		this.generation = generation;
		this.expirationTime = expirationTime;
		this.contentId = contentId;
		this.signature = signature;
		this.storageId = storageId;
		this.storageProvider = storageProvider;
		this.parts = parts;
	}

	@Override
	public BlobId id() {
		return blobId;
	}

	@Override
	public String contentType() {
		return contentType;
	}

	@Override
	public long contentLength() {
		return contentLength;
	}

	@Override
	public ByteString signature() {
		// A missing signature is reported as an empty byte string, not null; use
		// isSignatureMissing or signatureInfo to tell absence apart.
		return (signature == null ? ByteString.EMPTY : signature.getBytes());
	}

	@Override
	public boolean uploadedFromClient() {
		return uploadedFromClient;
	}

	@Override
	public Instant uploadTime() {
		return uploadTime;
	}

	@Nullable
	@Override
	public BlobProperties properties() {
		return properties;
	}

	@Override
	public InputStream readContentRange(final long startPos, final long endPos) {
		Preconditions.checkArgument(startPos >= 0);
		Preconditions.checkArgument(endPos >= 0);
		Preconditions.checkArgument(endPos >= startPos);
		// This check treats endPos as the last byte position, so for contentLength 10 the largest
		// accepted endPos is 9, and 0..9 covers the whole content.
		Preconditions.checkArgument(endPos < contentLength);

		checkLoadComplete();

		// getStorage is inside the try, so a missing storage is also wrapped in
		// BlobContentLoadException rather than escaping as IllegalStateException.
		try {
			return getStorage().openInputStreamRange(contentId, startPos, endPos);
		} catch (Exception ex) {
			throw new BlobContentLoadException(ex);
		}
	}

	@Nullable
	@Override
	public String getContentUrl(@Nullable final String param) {
		checkLoadComplete();
		// No wrapping here: a missing storage surfaces as IllegalStateException and the URL may be
		// null.
		return getStorage().getUrl(contentId, param);
	}

	@Nullable
	@Override
	public Long getActualContentLength() {
		checkLoadComplete();
		// Asks the storage directly and may return null; the stored contentLength field is not
		// consulted.
		return getStorage().tryGetContentLength(contentId);
	}

	public ContentStorageId storageId() {
		return storageId;
	}

	@Nullable
	@Override
	public Instant expirationTime() {
		return expirationTime;
	}

	@Nullable
	public Sha256Signature signatureInfo() {
		return signature;
	}

	public BlobGeneration getGeneration() {
		return generation;
	}

	@Override
	public ContentId contentId() {
		return contentId;
	}

	public IContentStorage getStorage() {
		// Resolved on every call rather than cached, so the blob uses whatever the provider
		// currently maps to storageId.
		IContentStorage result = storageProvider.getStorage(storageId);
		if (result == null) {
			throw new IllegalStateException("Storage '" + storageId + "' not provided");
		}
		return result;
	}

	@Nullable
	public UploadPart[] getParts() {
		return parts;
	}

	public boolean isSignatureMissing() {
		return signature == null;
	}

	public boolean isTransientStorage() {
		// Depends only on the storage id, not on the generation field, so a TRANSIENT-generation
		// copy in permanent storage returns false.
		return storageId.equals(UploadPart.STORAGE_ID);
	}

	/**
	 * @return поток контента
	 */
	public InputStream readContent() {
		checkLoadComplete();

		try {
			return getStorage().openInputStream(contentId);
		} catch (Exception ex) {
			throw new BlobContentLoadException(ex);
		}
	}

	public ImmutableBlob copyTransient() {
		checkLoadComplete();

		// Only the id and generation change; contentId and storageId are reused, so both blobs
		// read the same stored content.
		return new ImmutableBlob(
				BlobId.createNew(),
				contentType,
				contentLength,
				uploadedFromClient,
				uploadTime,
				properties,
				BlobGeneration.TRANSIENT,
				expirationTime,
				contentId,
				signature,
				storageId,
				parts,
				storageProvider);
	}

	/**
	 * Если не произошло получение "тяжёлых" полей (подпись), выбросить исключение.
	 */
	private void checkLoadComplete() {
		// A blob built with a null signature still serves metadata, but every content-access
		// method fails here with IllegalStateException.
		Preconditions.checkState(!isSignatureMissing(), "Object load is not complete");
	}

}
