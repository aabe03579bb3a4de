/*
 * Writes G5BinaryObjectRef values through the example host's serialization support and reads them
 * back as BinaryTypes.BINARY_OBJECT_REF. The tests check that a reference becomes a quoted Base64
 * string that round-trips whether or not it is public. They also check that it reads back only
 * under the principal it was written for, and that unreadable or altered tokens throw
 * IllegalArgumentException.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.serialization.G5TypesSerializationSupportProvider;

import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23: binary object references written as JSON through the bound serialization support. */
class BinaryObjectRefSerializationTest {

	@TempDir
	Path folder;

	@Test
	void referenceIsWrittenAsBase64StringAndReadBackForEitherFlag() {
		ExampleHost host = new ExampleHost(folder);
		BlobId id = host.getObjectStore().createFromText("referenced", "text/plain", false).getBlob().id();
		G5TypesSerializationSupportProvider serialization = host.buildSerialization();

		for (boolean isPublic : new boolean[] {false, true}) {
			G5BinaryObjectRef ref = new G5BinaryObjectRef(id, isPublic);
			String json = serialization.write(ref);
			assertTrue(json.startsWith("\"") && json.endsWith("\""), json);
			// The decode throws IllegalArgumentException unless the quoted text is valid Base64,
			// so this call is itself the check.
			Base64.getDecoder().decode(json.substring(1, json.length() - 1));
			assertEquals(ref, serialization.read(BinaryTypes.BINARY_OBJECT_REF, json));
		}
	}

	@Test
	void referenceReadsBackOnlyForThePrincipalItWasWrittenFor() {
		ExampleHost host = new ExampleHost(folder);
		host.setPrincipal(() -> "alice");
		G5BinaryObjectRef ref = new G5BinaryObjectRef(BlobId.createNew(), true);
		String json = host.buildSerialization().write(ref);

		host.setPrincipal(() -> "bob");
		// The support is built again after each principal change; the one built for bob refuses
		// the token written for alice.
		G5TypesSerializationSupportProvider forBob = host.buildSerialization();
		assertThrows(IllegalArgumentException.class, () -> forBob.read(BinaryTypes.BINARY_OBJECT_REF, json));

		host.setPrincipal(() -> "alice");
		// Back under alice, the same JSON reads to an equal reference.
		assertEquals(ref, host.buildSerialization().read(BinaryTypes.BINARY_OBJECT_REF, json));
	}

	@Test
	void malformedOrAlteredTokenIsRefused() {
		G5TypesSerializationSupportProvider serialization = new ExampleHost(folder).buildSerialization();
		String json = serialization.write(new G5BinaryObjectRef(BlobId.createNew(), false));
		byte[] token = Base64.getDecoder().decode(json.substring(1, json.length() - 1));
		token[0] ^= 1; // claims the reference is public
		String forged = "\"" + Base64.getEncoder().encodeToString(token) + "\"";

		// The inputs are text that is not Base64, short well-formed Base64 that the serializer
		// never wrote, and the token with its first byte flipped; each must throw
		// IllegalArgumentException.
		for (String bad : new String[] {"\"not Base64!\"", "\"AAAA\"", forged}) {
			assertThrows(IllegalArgumentException.class,
					() -> serialization.read(BinaryTypes.BINARY_OBJECT_REF, bad), bad);
		}
	}
}
