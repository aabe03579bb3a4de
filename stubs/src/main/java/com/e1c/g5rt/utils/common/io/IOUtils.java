// Stand-in for the platform's stream helpers.
package com.e1c.g5rt.utils.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
	private IOUtils() {
	}

	/**
	 * Copies at most {@code length} bytes and returns how many were copied: fewer only when the
	 * input ends first. Bytes beyond the length stay unread.
	 */
	public static long copy(InputStream input, OutputStream output, long length) throws IOException {
		byte[] buffer = new byte[8192];
		long copied = 0;
		while (copied < length) {
			int n = input.read(buffer, 0, (int) Math.min(buffer.length, length - copied));
			if (n < 0)
				break;
			output.write(buffer, 0, n);
			copied += n;
		}
		return copied;
	}
}
