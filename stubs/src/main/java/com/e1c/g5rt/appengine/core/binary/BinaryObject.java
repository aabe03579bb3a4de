// Stand-in for the platform's loaded binary object.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.IBlob;

public final class BinaryObject {
	private final IBlob blob;

	/**
	 * With constraints, access to the object is checked against the caller's rights, which this
	 * stand-in does not model.
	 */
	public BinaryObject(IBlob blob, boolean constraints) {
		this.blob = blob;
	}

	public IBlob getBlob() {
		return blob;
	}
}
