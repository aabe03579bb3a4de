/*
 * Checks that the binary listeners keep the entity blob links in step with writes, deletes and
 * project applies. Writes link the blobs that the binary properties hold and unlink those that
 * were dropped; a delete removes the entity's links; an apply rebuilds the links of a type that
 * holds migrated links and removes those of a type that no longer exists.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.EntityFixture.link;
import static com.e1c.g5rt.appengine.binary.runtime.EntityFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.collections.G5Array;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15 to J17: entity writes, deletes and project applies keep the blob links in step. */
class EntityBlobLinksTest {

	/** The property of links carried over by a migration that could not tell the property. */
	private static final AttributeModel MIGRATED = new AttributeModel() {
		@Override
		public UUID getId() {
			return new UUID(0, 0);
		}

		@Override
		public String getName() {
			return "migrated";
		}

		@Override
		public QNames getQNames() {
			return new QNames(getName());
		}

		@Override
		public Set<? extends IG5Type> getTypeSet() {
			// Only the binary type, so it can appear as the property of a link like a real
			// attribute.
			return Set.of(BinaryTypes.BINARY_OBJECT);
		}
	};

	@TempDir
	Path folder;

	@Test
	void writeLinksHeldBlobsAndUnlinksDroppedOnes() {
		EntityFixture f = new EntityFixture(folder);
		G5BinaryObjectRef a = f.newBlob("a"), b = f.newBlob("b"), c = f.newBlob("c"), d = f.newBlob("d");
		G5BinaryObjectRef stray = f.newBlob("stray");
		// b appears twice in Files but gives one link; stray sits in Note, which is not a binary
		// property, so it is neither linked nor made persistent.
		EntityObject e = f.doc("e1", a, f.pair(d, null), b, c, b).setValue(f.note, stray);
		f.write(e);

		assertEquals(Set.of(link(a, e, f.file), link(b, e, f.files), link(c, e, f.files), link(d, e, f.pair)),
				f.links(f.doc));
		assertEquals(Set.of(a, b, c, d), f.persistent(a, b, c, d, stray));

		G5BinaryObjectRef a2 = f.newBlob("a2"), c2 = f.newBlob("c2");
		// The rewrite drops a and b, keeps c and d, and adds a2 and c2, and c2 is held under two
		// properties.
		f.write(e.setValue(f.file, a2).setValue(f.files, G5Array.of(c, c2)).setValue(f.pair, f.pair(c2, d)));

		assertEquals(Set.of(link(a2, e, f.file), link(c, e, f.files), link(c2, e, f.files), link(c2, e, f.pair),
				link(d, e, f.pair)), f.links(f.doc));
		// Five rows for five links, so the old links were removed rather than left beside the new
		// ones.
		assertEquals(5, f.linkRows());
		assertEquals(Set.of(a2, c2), f.persistent(a2, c2));

		// e3 has no File, d is absent from its pair's second slot, and b is in Files.
		EntityObject e3 = f.doc("e3", null, f.pair(a, null), b);
		f.write(e3);
		f.write(e.setValue(f.file, null));

		// e3's unset File links nothing, e's cleared File unlinks a2; the other links stay
		assertEquals(Set.of(link(c, e, f.files), link(c2, e, f.files), link(c2, e, f.pair), link(d, e, f.pair),
				link(a, e3, f.pair), link(b, e3, f.files)), f.links(f.doc));
	}

	@Test
	void deleteDropsEveryLinkOfTheEntityOnly() {
		EntityFixture f = new EntityFixture(folder);
		G5BinaryObjectRef a = f.newBlob("a"), b = f.newBlob("b"), d = f.newBlob("d");
		EntityObject e1 = f.doc("e1", a, f.pair(d, d), b);
		EntityObject e2 = f.doc("e2", a, null);
		f.write(e1, e2);

		// The delete runs in a transaction; every link of e1 goes, including its repeated d, while
		// e2's link to the shared blob a stays.
		f.inTransaction(() -> f.host.getEntityRuntime().delete(e1.getReference()));

		assertEquals(Set.of(link(a, e2, f.file)), f.links(f.doc));
	}

	@Test
	void applyRebuildsLinksOfTypesHoldingMigratedLinks() {
		EntityFixture f = new EntityFixture(folder);
		EntityType other = new EntityType("Other");
		AttributeModel otherFile = other.addAttribute("File", BinaryTypes.BINARY_OBJECT);
		EntityType gone = new EntityType("Gone");
		AttributeModel goneFile = gone.addAttribute("File", BinaryTypes.BINARY_OBJECT);
		f.apply(f.doc, other, gone);
		G5BinaryObjectRef a = f.newBlob("a"), b = f.newBlob("b"), c = f.newBlob("c"), x = f.newBlob("x");
		EntityObject e1 = f.doc("e1", a, null);
		EntityObject e2 = f.doc("e2", c, null, c);
		EntityObject o1 = f.entity(other, "o1").setValue(otherFile, x);
		EntityObject g1 = f.entity(gone, "g1").setValue(goneFile, x);
		f.write(e1, e2, o1, g1);
		// b is linked to e1 and g1 under the migrated property and to o1 under its real File
		// property.
		f.inTransaction(() -> f.host.getBlobIndex().registerBlobs(List.of(
				new BlobIndex.EntityBlobs(e1.getReference(), List.of(ref(b, MIGRATED))),
				new BlobIndex.EntityBlobs(g1.getReference(), List.of(ref(b, MIGRATED))),
				new BlobIndex.EntityBlobs(o1.getReference(), List.of(ref(b, otherFile))))));
		// Read before the apply, since that apply drops the Gone type.
		Set<BlobIndex.BlobLocator> goneLinks = f.links(gone);

		// Applying without Gone rebuilds the links of Doc, which holds a migrated link.
		f.apply(f.doc, other);

		// The rebuild follows the data: b's migrated link on e1 is gone, and c on e2 is linked
		// under both File and Files.
		assertEquals(Set.of(link(a, e1, f.file), link(c, e2, f.files), link(c, e2, f.file)), f.links(f.doc));
		// no migrated links: not rebuilt, so the link its data does not hold stays
		assertEquals(Set.of(link(x, o1, otherFile), link(b, o1, otherFile)), f.links(other));
		// the type no longer resolves: its links are removed
		assertEquals(Set.of(link(x, g1, goneFile), link(b, g1, MIGRATED)), goneLinks);
		// Nothing is left under Gone after the apply.
		assertEquals(Set.of(), f.links(gone));
	}
}
