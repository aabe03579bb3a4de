// Stand-in for the platform's immutable byte string: a value compared byte by byte as unsigned numbers.
package com.e1c.g5rt.bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public final class ByteString implements Comparable<ByteString> {
	public static final ByteString EMPTY = new ByteString(new byte[0]);

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final byte[] bytes;

	private ByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	public static ByteString copyFrom(byte[] bytes) {
		return new ByteString(bytes.clone());
	}

	/**
	 * Takes the array as is; the caller must not change it afterwards.
	 */
	public static ByteString wrap(byte[] bytes) {
		return new ByteString(bytes);
	}

	public static ByteString copyFromUtf8(String text) {
		return new ByteString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static ByteString copyFromBase64String(String base64) {
		return new ByteString(Base64.getDecoder().decode(base64));
	}

	public int size() {
		return bytes.length;
	}

	public byte byteAt(int index) {
		return bytes[index];
	}

	public byte[] toByteArray() {
		return bytes.clone();
	}

	public InputStream newInput() {
		return new ByteArrayInputStream(bytes);
	}

	public ByteString concat(ByteString other) {
		byte[] result = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
		System.arraycopy(other.bytes, 0, result, bytes.length, other.bytes.length);
		return new ByteString(result);
	}

	public String toBase64String() {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Lower-case hex, two characters per byte.
	 */
	public String toHexString() {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	@Override
	public int compareTo(ByteString other) {
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return toHexString();
	}
}
