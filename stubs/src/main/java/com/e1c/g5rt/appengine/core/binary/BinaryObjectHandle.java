// Stand-in for the platform's handle of a newly stored binary object.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.IBlob;

public final class BinaryObjectHandle {
	private final IBlob blob;

	/**
	 * Whether the content came from a client matters to the caller's session, which this stand-in
	 * does not model.
	 */
	public BinaryObjectHandle(IBlob blob, boolean uploadedFromClient) {
		this.blob = blob;
	}

	public IBlob getBlob() {
		return blob;
	}
}
