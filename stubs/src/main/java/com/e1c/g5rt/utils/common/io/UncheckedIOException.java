// Stand-in for the platform's unchecked wrapper of an I/O failure.
package com.e1c.g5rt.utils.common.io;

import java.io.IOException;

public class UncheckedIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UncheckedIOException(IOException cause) {
		super(cause.getMessage(), cause);
	}
}
