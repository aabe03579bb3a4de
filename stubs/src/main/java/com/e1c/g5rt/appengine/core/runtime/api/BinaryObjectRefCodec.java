// Stand-in for the platform's binary reference codec: binds a blob reference to a principal with an HMAC.
package com.e1c.g5rt.appengine.core.runtime.api;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.bytes.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * A token is the public flag (one byte), the blob id bytes and a MAC over the principal's name and
 * both; only the principal a token was encoded for decodes it.
 */
public final class BinaryObjectRefCodec {

	private static final String ALGORITHM = "HmacSHA256";
	private static final int MAC_LENGTH = 32;

	private final SecretKey key;

	public BinaryObjectRefCodec() {
		try {
			key = KeyGenerator.getInstance(ALGORITHM).generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public ByteString encode(IPrincipal principal, ByteString blobIdBytes, boolean isPublic) {
		byte[] id = blobIdBytes.toByteArray();
		byte[] token = new byte[1 + id.length + MAC_LENGTH];
		token[0] = (byte) (isPublic ? 1 : 0);
		System.arraycopy(id, 0, token, 1, id.length);
		System.arraycopy(mac(principal, token, 1 + id.length), 0, token, 1 + id.length, MAC_LENGTH);
		return ByteString.copyFrom(token);
	}

	public RefData decode(IPrincipal principal, ByteString encoded) {
		byte[] token = encoded.toByteArray();
		int body = token.length - MAC_LENGTH;
		if (body < 1 || !MessageDigest.isEqual(mac(principal, token, body),
				Arrays.copyOfRange(token, body, token.length))) {
			throw new IllegalArgumentException("Binary object reference is not valid for this principal");
		}
		return new RefData(ByteString.copyFrom(Arrays.copyOfRange(token, 1, body)), token[0] == 1);
	}

	private byte[] mac(IPrincipal principal, byte[] data, int length) {
		byte[] name = principal.getName().getBytes(StandardCharsets.UTF_8);
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(key);
			mac.update(ByteBuffer.allocate(4).putInt(name.length).array());
			mac.update(name);
			mac.update(data, 0, length);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public record RefData(ByteString blobIdBytes, boolean isPublic) {
	}
}
