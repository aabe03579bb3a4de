// Stand-in for the storage API's size report of one content storage.
package com.e1c.g5rt.blobstorage.api;

public final class ContentStorageSizeInfo {
	private final ContentStorageId storageId;
	private final long size;
	private final long transientSize;
	private final long expiredSize;

	public ContentStorageSizeInfo(ContentStorageId storageId, long size, long transientSize, long expiredSize) {
		this.storageId = storageId;
		this.size = size;
		this.transientSize = transientSize;
		this.expiredSize = expiredSize;
	}

	public ContentStorageId getStorageId() {
		return storageId;
	}

	/**
	 * Bytes of all content in the storage, each content counted once.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Bytes of content that a transient blob points at.
	 */
	public long getTransientSize() {
		return transientSize;
	}

	/**
	 * Bytes of content that an expired transient blob points at.
	 */
	public long getExpiredSize() {
		return expiredSize;
	}
}
