package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

/**
 * Combines all information required to locate binary content in blob-storage.
 */
public final class ContentLocator {

	private final ContentId contentId;
	private final ContentStorageId storageId;
	/**
	 * May be null.
	 */
	private final Sha256Signature signature;

	public ContentLocator(ContentId contentId, ContentStorageId storageId, @Nullable Sha256Signature signature) {
		this.contentId = contentId;
		this.storageId = storageId;
		this.signature = signature;
	}

	public ContentId getContentId() {
		return contentId;
	}

	public ContentStorageId getStorageId() {
		return storageId;
	}

	/**
	 * @return binary content signature, may be {@code null}
	 */
	@Nullable
	public Sha256Signature getSignature() {
		return signature;
	}

	/**
	 * @return key built from the content signature and storage id
	 */
	public StoredBlobKey toKey() {
		// The signature is passed through as is, so a key built here can hold a null signature
		// with a non-null storage id.
		return new StoredBlobKey(signature, storageId);
	}

}
