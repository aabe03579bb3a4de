// Stand-in for the platform's handle of a newly stored binary object.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.IBlob;

public final class BinaryObjectHandle {
	private final IBlob blob;
	private final boolean uploadedFromClient;

	public BinaryObjectHandle(IBlob blob, boolean uploadedFromClient) {
		this.blob = blob;
		this.uploadedFromClient = uploadedFromClient;
	}

	public IBlob getBlob() {
		return blob;
	}

	public boolean isUploadedFromClient() {
		return uploadedFromClient;
	}
}
