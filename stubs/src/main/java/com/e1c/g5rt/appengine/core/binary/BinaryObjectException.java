// Stand-in for the platform's failure of an operation on a binary object.
package com.e1c.g5rt.appengine.core.binary;

public class BinaryObjectException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BinaryObjectException(String message) {
		super(message);
	}

	public BinaryObjectException(String message, Throwable cause) {
		super(message, cause);
	}
}
