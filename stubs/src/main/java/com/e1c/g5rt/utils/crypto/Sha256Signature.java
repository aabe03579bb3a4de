// Stand-in for the platform's SHA-256 content signature, with stream wrappers that hash what passes through.
package com.e1c.g5rt.utils.crypto;

import com.e1c.g5rt.bytes.ByteString;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Signature {
	private static final int LENGTH = 32;

	private final ByteString bytes;

	private Sha256Signature(ByteString bytes) {
		this.bytes = bytes;
	}

	public static Sha256Signature fromBytes(ByteString bytes) {
		if (bytes.size() != LENGTH)
			throw new IllegalArgumentException("SHA-256 signature must have " + LENGTH + " bytes, got " + bytes.size());
		return new Sha256Signature(bytes);
	}

	public static Input newInput(InputStream source) {
		return new Input(source);
	}

	public static Output newOutput(OutputStream target) {
		return new Output(target);
	}

	public ByteString getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Sha256Signature && bytes.equals(((Sha256Signature) o).bytes);
	}

	@Override
	public int hashCode() {
		return bytes.hashCode();
	}

	@Override
	public String toString() {
		return bytes.toHexString();
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Sha256Signature current(MessageDigest digest) {
		try {
			// A clone leaves the running digest intact, so more bytes may still follow.
			return new Sha256Signature(ByteString.wrap(((MessageDigest) digest.clone()).digest()));
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hashes every byte read through it; {@link #getSignature()} covers the bytes read so far.
	 */
	public static final class Input extends FilterInputStream {
		private final MessageDigest digest = newDigest();

		private Input(InputStream source) {
			super(source);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				digest.update((byte) b);
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int n = super.read(buffer, offset, length);
			if (n > 0)
				digest.update(buffer, offset, n);
			return n;
		}

		public Sha256Signature getSignature() {
			return current(digest);
		}
	}

	/**
	 * Hashes every byte written through it; {@link #getSignature()} covers the bytes written so far.
	 */
	public static final class Output extends FilterOutputStream {
		private final MessageDigest digest = newDigest();

		private Output(OutputStream target) {
			super(target);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			digest.update((byte) b);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			out.write(buffer, offset, length);
			digest.update(buffer, offset, length);
		}

		public Sha256Signature getSignature() {
			return current(digest);
		}
	}
}
