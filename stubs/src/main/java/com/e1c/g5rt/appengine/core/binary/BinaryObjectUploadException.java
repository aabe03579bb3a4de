// Stand-in for the platform's failure to upload binary object content.
package com.e1c.g5rt.appengine.core.binary;

public class BinaryObjectUploadException extends BinaryObjectException {
	private static final long serialVersionUID = 1L;

	public BinaryObjectUploadException(String message) {
		super(message);
	}

	public BinaryObjectUploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
