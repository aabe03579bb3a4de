package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

/**
 * <p>DTO for properties related to a specific blob.</p>
 *
 */
public final class BlobInfo {
	/**
	 * Immutable: fields are set only in the constructor, which checks neither nulls nor the length
	 * range.
	 */
	private final BlobId blobId;
    private final Sha256Signature  signature;
    private final long length;
    private final String contentType;
    private final ContentStorageId storageId;

    /**
     * <p>Constructor for instances of this class.</p>
     *
     * @param blobId  id
     * @param signature signature
     * @param length  length
     * @param contentType content type
     * @param storageId  storage file id
     */
    public BlobInfo(BlobId blobId, Sha256Signature signature, long length, String contentType, ContentStorageId storageId) {
	    this.blobId = blobId;
        this.signature = signature;
        this.length = length;
        this.contentType = contentType;
        this.storageId = storageId;
    }

	/**
	 * <p>id.</p>
	 *
	 * @return a {@link BlobId} object
	 */
	public BlobId id() {
		return blobId;
	}

    /**
     * <p>Getter for the field <code>signature</code>.</p>
     *
     * @return a {@link Sha256Signature} object
     */
    public Sha256Signature getSignature() {
        return signature;
    }

    /**
     * <p>contentLength.</p>
     *
     * @return a long
     */
    public long contentLength() {
        // Returns the length given to the constructor; it is not compared with any stored content.
        return length;
    }

    /**
     * <p>contentType.</p>
     *
     * @return a {@link String} object
     */
    public String contentType() {
        return contentType;
    }

    /**
     * <p>storageId.</p>
     *
     * @return a {@link ContentStorageId} object
     */
    public ContentStorageId storageId() {
        return storageId;
    }
}
