// Stand-in for the platform's source of blob references held outside the link table.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobId;

import java.util.Set;

public interface BinaryHandler {
	/**
	 * Ids of the blobs this source references now; garbage collection keeps them.
	 */
	Set<BlobId> getReferencedBlobIds();
}
