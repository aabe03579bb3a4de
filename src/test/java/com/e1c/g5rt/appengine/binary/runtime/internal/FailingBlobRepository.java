/*
 * Repository over the example host's tables in which the two content-record writes, updateContent
 * and insertContentRef, throw IllegalStateException instead of writing; every other method is
 * inherited from BlobRepository.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.core.lock.runtime.LockManager;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

/** The host's tables, whose content record writes fail as a lost database connection would. */
public final class FailingBlobRepository extends BlobRepository {

	/**
	 * Builds from the host's own database, passed as both of the first two arguments, plus its
	 * retention policy, storage provider and commons, with a new LockManager rather than one taken
	 * from the host.
	 */
	public FailingBlobRepository(ExampleHost host) {
		super(host.getDatabase(), host.getDatabase(), host.getRetentionPolicy(), host.getStorageProvider(),
				host.getCommons(), new LockManager());
	}

	@Override
	public void updateContent(BlobId id, long contentLength, Sha256Signature signature, ContentStorageId storageId,
			ContentId contentId) {
		// Throws without calling the inherited method, so none of the given length, signature or
		// ids is stored.
		throw new IllegalStateException("connection lost");
	}

	@Override
	public ContentLocator insertContentRef(ContentId contentId, ContentStorageId storageId, Sha256Signature signature) {
		throw new IllegalStateException("connection lost");
	}
}
