package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

import net.jcip.annotations.Immutable;

import org.threeten.bp.Instant;

/**
 * Объект хранилища двоичных данных, выгружаемый при выгрузке.
 */
@Immutable
public final class BlobExportObject implements IExportObject {

	/**
	 * Values are stored exactly as given; the constructor checks none of them.
	 */
	private final BlobId blobId;
	private final String contentType;
	private final long contentLength;
	private final boolean uploadedFromClient;
	private final Instant uploadTime;
	/**
	 * Null when the blob has no properties.
	 */
	@Nullable
	private final BlobProperties properties;

	/**
	 * Null when the blob has no expiration time. Rows of the persistent generation get NULL here
	 * during migration.
	 */
	@Nullable
	private final Instant expirationTime;
	private final ContentId contentId;
	/**
	 * Must not be null: signature() dereferences it.
	 */
	private final Sha256Signature signature;
	private final ContentStorageId storageId;

	public BlobExportObject(BlobId blobId, String contentType, long contentLength, boolean uploadedFromClient,
			Instant uploadTime, @Nullable BlobProperties properties, @Nullable Instant expirationTime,
			ContentId contentId, Sha256Signature signature, ContentStorageId storageId) {
		this.blobId = blobId;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.uploadedFromClient = uploadedFromClient;
		this.uploadTime = uploadTime;
		this.properties = properties;
		this.expirationTime = expirationTime;
		this.contentId = contentId;
		this.signature = signature;
		this.storageId = storageId;
	}

	/**
	 * Возвращает id двоичных данных.
	 *
	 * @return id двоичных данных.
	 */
	@Override
	public BlobId id() {
		return blobId;
	}

	/**
	 * Возвращает тип двоичных данных.
	 *
	 * @return тип двоичных данных.
	 */
	@Override
	public String contentType() {
		return contentType;
	}

	/**
	 * Возвращает размер двоичных данных в байтах.
	 *
	 * @return размер двоичных данных в байтах.
	 */
	@Override
	public long contentLength() {
		return contentLength;
	}

	/**
	 * Возвращает цифровую подпись двоичных данных.
	 *
	 * @return цифровая подпись двоичных данных.
	 */
	@Override
	public ByteString signature() {
		// Raw bytes of the SHA-256 signature.
		return signature.getBytes();
	}

	/**
	 * Определяет способ загрузки двоичных данных.
	 *
	 * @return способ загрузки двоичных данных.
	 */
	@Override
	public boolean uploadedFromClient() {
		return uploadedFromClient;
	}

	/**
	 * Возвращает время сохранения двоичных данных.
	 *
	 * @return время сохранения двоичных данных.
	 */
	@Override
	public Instant uploadTime() {
		return uploadTime;
	}

	/**
	 * Возвращает время удаление двоичных данных.
	 *
	 * @return время удаление двоичных данных.
	 */
	@Nullable
	@Override
	public Instant expirationTime() {
		return expirationTime;
	}

	/**
	 * Возвращает свойства двоичных данных.
	 *
	 * @return свойства двоичных данных.
	 */
	@Nullable
	@Override
	public BlobProperties properties() {
		return properties;
	}

	@Override
	public ContentStorageId storageId() {
		return storageId;
	}

	@Override
	public ContentId contentId() {
		return contentId;
	}

}
