// Stand-in for the applied standard library's Base64 encoding.
package com.e1c.g5rt.appliedobjects.stdlib.runtime.encoding;

import com.e1c.g5rt.bytes.ByteString;

import java.util.Base64;

public final class Base64Encoding {
	private Base64Encoding() {
	}

	/**
	 * Line breaks inside the text are ignored.
	 *
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static ByteString decode(String base64) {
		return ByteString.wrap(Base64.getMimeDecoder().decode(base64));
	}
}
