// Stand-in for the platform's binary object settings given by applied code.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobProperties;

public final class BinaryObjectSettings {
	private final BlobProperties properties;

	public BinaryObjectSettings(BlobProperties properties) {
		if (properties == null)
			throw new IllegalArgumentException("Properties must not be null");
		this.properties = properties;
	}

	public BlobProperties toBlobProperties() {
		return properties;
	}
}
