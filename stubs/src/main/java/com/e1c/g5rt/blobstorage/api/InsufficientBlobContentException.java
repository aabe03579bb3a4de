// Stand-in for the storage API's failure when a stream ends before the declared content length.
package com.e1c.g5rt.blobstorage.api;

public class InsufficientBlobContentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InsufficientBlobContentException(long expected, long actual) {
		super("Content stream ended after " + actual + " of " + expected + " bytes");
	}
}
