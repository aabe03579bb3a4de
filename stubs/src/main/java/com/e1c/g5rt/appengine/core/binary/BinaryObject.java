// Stand-in for the platform's loaded binary object.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.IBlob;

public final class BinaryObject {
	private final IBlob blob;
	private final boolean constraints;

	public BinaryObject(IBlob blob, boolean constraints) {
		this.blob = blob;
		this.constraints = constraints;
	}

	public IBlob getBlob() {
		return blob;
	}

	/**
	 * Whether access to the object is checked against the caller's rights.
	 */
	public boolean hasConstraints() {
		return constraints;
	}
}
