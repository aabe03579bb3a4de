// Stand-in for the platform's blob read session: reads sets of blobs, reusing its resources until closed.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.util.List;
import java.util.Set;

public interface IBlobReadSession extends AutoCloseable {
	/**
	 * The blobs among the ids that exist; unknown ids are left out.
	 */
	List<? extends IBlob> readBlobs(Set<BlobId> ids);

	/**
	 * Short records (id, signature, length, type, storage) of the blobs among the ids that exist.
	 */
	List<?> readBlobInfos(Set<BlobId> ids);

	@Override
	void close();
}
