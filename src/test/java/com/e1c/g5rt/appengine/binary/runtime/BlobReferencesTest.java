/*
 * Checks the two static helpers of BlobReferences. containsBinaryType looks for the binary object
 * type in a type set, directly, inside array item types and inside the fields of declared storable
 * structures, nested at any depth. collectBlobIds gathers the distinct blob ids found in a value,
 * its arrays and its structure fields.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.BlobReferences.collectBlobIds;
import static com.e1c.g5rt.appengine.binary.runtime.BlobReferences.containsBinaryType;
import static com.e1c.g5rt.appengine.core.binary.types.BinaryTypes.BINARY_OBJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableStructType;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.base.UuidG5Type;
import com.e1c.g5rt.types.collections.G5Array;
import com.e1c.g5rt.types.collections.ReadableArrayG5Type;
import com.e1c.g5rt.types.struct.G5Structure;
import com.e1c.g5rt.types.struct.StructLayout;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J24: binary types and blob ids found inside types and values. */
class BlobReferencesTest {

	/**
	 * A non-binary type, used for fields and items that must not count.
	 */
	private static final IG5Type OTHER = UuidG5Type.INSTANCE;

	@TempDir
	Path folder;

	@Test
	void binaryTypeIsFoundDirectlyInArraysAndInStorableStructures() {
		// Structures are declared on the host's descriptor, which containsBinaryType is given so
		// that it can see their fields.
		StorableDescriptor descriptor = new ExampleHost(folder).getStorableDescriptor();
		StorableStructType plain = descriptor.declare("Plain", layout("id", OTHER));
		StorableStructType holder = descriptor.declare("Holder", StructLayout.of(
				new StructLayout.Field(new QNames("id"), Set.of(OTHER)),
				new StructLayout.Field(new QNames("file"), Set.of(OTHER, BINARY_OBJECT))));
		StorableStructType outer = descriptor.declare("Outer", layout("inner", holder));

		assertTrue(containsBinaryType(Set.of(OTHER, BINARY_OBJECT), descriptor));
		assertTrue(containsBinaryType(Set.of(array(BINARY_OBJECT)), descriptor));
		assertTrue(containsBinaryType(Set.of(holder), descriptor));
		// Found only through the nesting: array of Outer, then Outer's inner field of type Holder,
		// then Holder's file field.
		assertTrue(containsBinaryType(Set.of(plain, array(outer)), descriptor));

		assertFalse(containsBinaryType(Set.of(), descriptor));
		assertFalse(containsBinaryType(Set.of(OTHER, plain), descriptor));
		// Arrays of non-binary types, even nested around a plain structure, hold no binary type.
		assertFalse(containsBinaryType(Set.of(array(OTHER), array(array(plain))), descriptor));
	}

	@Test
	void blobIdsAreCollectedFromArraysAndStructureFieldsOnce() {
		BlobId a = BlobId.createNew(), b = BlobId.createNew(), c = BlobId.createNew();
		StructLayout layout = StructLayout.of(new StructLayout.Field(new QNames("one"), Set.of(BINARY_OBJECT)),
				new StructLayout.Field(new QNames("many"), Set.of(array(BINARY_OBJECT))),
				new StructLayout.Field(new QNames("unset"), Set.of(BINARY_OBJECT)));
		G5Structure struct = new G5Structure(layout).setFieldValue(new QNames("one"), ref(a))
				.setFieldValue(new QNames("many"), G5Array.of(ref(b), "text", ref(a)));

		// a turns up in the structure field and again in its array but is returned once; "text"
		// and 42 add nothing; c is found both directly and inside a nested array.
		assertEquals(Set.of(a, b, c), collectBlobIds(G5Array.of(struct, ref(c), G5Array.of(ref(c)), 42)));
		// A reference built with the flag set to true still yields its id.
		assertEquals(Set.of(a), collectBlobIds(new G5BinaryObjectRef(a, true)));
	}

	@Test
	void scalarsNullAndEmptyValuesHoldNoIds() {
		assertEquals(Set.of(), collectBlobIds(null));
		assertEquals(Set.of(), collectBlobIds("text"));
		assertEquals(Set.of(), collectBlobIds(UUID.randomUUID()));
		assertEquals(Set.of(), collectBlobIds(G5Array.of()));
		// A structure whose binary field was never set holds no id.
		assertEquals(Set.of(), collectBlobIds(new G5Structure(layout("file", BINARY_OBJECT))));
	}

	private static IG5Type array(IG5Type item) {
		return ReadableArrayG5Type.of(Set.of(item));
	}

	private static StructLayout layout(String field, IG5Type type) {
		return StructLayout.of(new StructLayout.Field(new QNames(field), Set.of(type)));
	}

	private static G5BinaryObjectRef ref(BlobId id) {
		return new G5BinaryObjectRef(id, false);
	}
}
