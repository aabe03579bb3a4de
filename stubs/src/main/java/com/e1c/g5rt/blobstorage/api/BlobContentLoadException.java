// Stand-in for the storage API's failure to read blob content.
package com.e1c.g5rt.blobstorage.api;

public class BlobContentLoadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BlobContentLoadException(Throwable cause) {
		super("Failed to load blob content: " + cause.getMessage(), cause);
	}
}
