// Stand-in for the storage API's import failure.
package com.e1c.g5rt.blobstorage.api;

public class ObjectImportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ObjectImportException(String message) {
		super(message);
	}

	public ObjectImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
