/*
 * Exercises the link repository through the BlobIndex interface: registering links only inside a
 * transaction, looking up ids by entity and property, and dropping links for the entities that a
 * column-access query selects. Each test gets its own EntityFixture over a new folder.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;
import static com.e1c.g5rt.appengine.binary.runtime.EntityFixture.link;
import static com.e1c.g5rt.appengine.binary.runtime.EntityFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityType;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: BlobIndex as bound to BlobLinkRepository. */
class BlobIndexTest {

	@TempDir
	Path folder;

	@Test
	void registerBlobsLinksAndMakesPersistentOnlyInsideATransaction() {
		EntityFixture f = new EntityFixture(folder);
		EntityType other = new EntityType("Other");
		AttributeModel otherFile = other.addAttribute("File", BinaryTypes.BINARY_OBJECT);
		f.apply(f.doc, other);
		G5BinaryObjectRef a = f.newBlob("a"), b = f.newBlob("b"), x = f.newBlob("x");
		EntityObject e1 = f.entity(f.doc, "e1"), o1 = f.entity(other, "o1");
		List<BlobIndex.EntityBlobs> blobs = List.of(
				new BlobIndex.EntityBlobs(e1.getReference(), List.of(ref(a, f.file), ref(a, f.files), ref(b, f.files))),
				new BlobIndex.EntityBlobs(o1.getReference(), List.of(ref(x, otherFile))));

		// Outside a transaction registerBlobs throws, and nothing is left behind: no link rows and
		// no blob made persistent.
		assertThrows(IllegalStateException.class, () -> f.host.getBlobIndex().registerBlobs(blobs));
		assertEquals(0, f.linkRows());
		assertEquals(Set.of(), f.persistent(a, b, x));

		// Inside a transaction the links are written and every blob named becomes persistent.
		f.inTransaction(() -> f.host.getBlobIndex().registerBlobs(blobs));

		// one locator per link of the type: the same blob under two properties gives two
		assertEquals(Set.of(link(a, e1, f.file), link(a, e1, f.files), link(b, e1, f.files)), f.links(f.doc));
		// Links are kept per entity type, so o1's link shows only under Other.
		assertEquals(Set.of(link(x, o1, otherFile)), f.links(other));
		assertEquals(Set.of(a, b, x), f.persistent(a, b, x));
	}

	@Test
	void findBlobIdsAnswersOnlyIdsLinkedToThatEntityAndProperty() {
		EntityFixture f = new EntityFixture(folder);
		G5BinaryObjectRef a = f.newBlob("a"), b = f.newBlob("b"), c = f.newBlob("c"), free = f.newBlob("free");
		EntityObject e1 = f.entity(f.doc, "e1"), e2 = f.entity(f.doc, "e2");
		f.inTransaction(() -> f.host.getBlobIndex().registerBlobs(List.of(
				new BlobIndex.EntityBlobs(e1.getReference(), List.of(ref(a, f.file), ref(b, f.files))),
				new BlobIndex.EntityBlobs(e2.getReference(), List.of(ref(c, f.file))))));

		// Only candidates linked to e1 under File come back: b is linked under Files, c belongs to
		// e2, and free is linked to nothing.
		assertEquals(Set.of(a.id()), f.host.getBlobIndex().findBlobIds(e1.getReference(), f.file.getId(),
				List.of(a.id(), b.id(), c.id(), free.id())));
	}

	@Test
	void registerColumnAccessDropsLinksOfTheEntitiesItsSourceSelects() {
		EntityFixture f = new EntityFixture(folder);
		G5BinaryObjectRef a = f.newBlob("a"), b = f.newBlob("b"), c = f.newBlob("c");
		// e1 has File a and b in Pair with Note "drop"; e2 has File b, no pair and c in Files with
		// Note "keep".
		EntityObject e1 = f.doc("e1", a, f.pair(b, null)).setValue(f.note, "drop");
		EntityObject e2 = f.doc("e2", b, null, c).setValue(f.note, "keep");
		// e3 is never written, so no row of the view selects it; its link is registered directly
		// below.
		EntityObject unstored = f.entity(f.doc, "e3");
		f.write(e1, e2);
		f.inTransaction(() -> f.host.getBlobIndex().registerBlobs(
				List.of(new BlobIndex.EntityBlobs(unstored.getReference(), List.of(ref(c, f.file))))));
		HostParameterContainer parameters = HostParameterContainer.of("note", "drop");

		// The filter selects only e1, the row whose Note equals the parameter, so only e1's links
		// go.
		f.inTransaction(() -> f.host.getBlobIndex().registerColumnAccess(parameters, view(f.doc.getViewName()).as(t1()),
				t1().field(f.note.getName()).eq(namedParameter("note")), t1().field(EntityType.ID)));

		assertEquals(Set.of(link(b, e2, f.file), link(c, e2, f.files), link(c, unstored, f.file)), f.links(f.doc));

		// With a null filter every written row of the view is selected, so e2's links go too; e3
		// has no row and keeps its link.
		f.inTransaction(() -> f.host.getBlobIndex().registerColumnAccess(parameters, view(f.doc.getViewName()).as(t1()),
				null, t1().field(EntityType.ID)));

		assertEquals(Set.of(link(c, unstored, f.file)), f.links(f.doc));
	}
}
