/*
 * Builds a test host whose entity type Doc carries blob references in three shapes (a single
 * binary attribute, an array of binaries and a two-field storable structure) plus one text
 * attribute, and gives tests helpers to check how entity writes link blobs. The constructor
 * creates the host, declares the Pair structure in the host's storable descriptor, adds the Pair
 * attribute and only then applies Doc, so the applied type holds every attribute. Tests create
 * text blobs and Doc entities, write them inside one committed transaction, then compare the blob
 * index, the raw links table and the persistent blobs with the expected values built by link and
 * ref.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.SelectList.select;

import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityType;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableStructType;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.Transaction;
import com.e1c.g5rt.types.G5Type;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.collections.G5Array;
import com.e1c.g5rt.types.collections.ReadableArrayG5Type;
import com.e1c.g5rt.types.struct.G5Structure;
import com.e1c.g5rt.types.struct.StructLayout;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A host with the entity type Doc applied: File (binary), Files (array of binary, kept in its
 * storage view), Pair (a storable structure of two binary fields) and Note (another type).
 */
final class EntityFixture {

	/**
	 * The two field names of the Pair layout; pair() sets values by these same names, so they must
	 * match the layout declared in the constructor.
	 */
	static final QNames LEFT = new QNames("Left");
	static final QNames RIGHT = new QNames("Right");

	final ExampleHost host;
	/**
	 * Field initialisers run in declaration order before the constructor body, so doc exists
	 * before File, Files and Note are added to it.
	 */
	final EntityType doc = new EntityType("Doc");
	final EntityType.Attribute file = doc.addAttribute("File", BinaryTypes.BINARY_OBJECT);
	final EntityType.Attribute files = doc.addAttribute("Files", ReadableArrayG5Type.of(Set.of(BinaryTypes.BINARY_OBJECT)));
	/**
	 * Assigned in the constructor rather than inline because declaring the structure needs host,
	 * which is only set there.
	 */
	final StorableStructType pairType;
	final EntityType.Attribute pair;
	/**
	 * A text attribute that holds no blob, so tests have a Doc attribute that must never show up
	 * among the blob links.
	 */
	final EntityType.Attribute note = doc.addAttribute("Note", new G5Type("Text"));

	EntityFixture(Path folder) {
		host = new ExampleHost(folder);
		// The declaration has to come first: its result is the type the Pair attribute is added
		// with on the next line.
		pairType = host.getStorableDescriptor().declare("Pair", StructLayout.of(
				new StructLayout.Field(LEFT, Set.of(BinaryTypes.BINARY_OBJECT)),
				new StructLayout.Field(RIGHT, Set.of(BinaryTypes.BINARY_OBJECT))));
		pair = doc.addAttribute("Pair", pairType);
		// Applied last, after Pair is added, so the applied Doc includes all four attributes.
		apply(doc);
	}

	void apply(EntityType... types) {
		// Takes any number of types, so a test can apply extra entity types to the same host after
		// construction.
		host.getProjectApplier().apply(() -> Arrays.asList(types));
	}

	G5BinaryObjectRef newBlob(String text) {
		// Stores the text as a new blob and wraps only its id in a core reference, the form entity
		// attributes hold.
		return new G5BinaryObjectRef(host.getObjectStore().createFromText(text, false).getBlob().id(), false);
	}

	G5Structure pair(G5BinaryObjectRef left, G5BinaryObjectRef right) {
		// Uses the layout the descriptor registered for pairType, so the LEFT and RIGHT names
		// resolve to that structure's fields.
		return new G5Structure(host.getStorableDescriptor().getLayout(pairType))
				.setFieldValue(LEFT, left).setFieldValue(RIGHT, right);
	}

	EntityObject entity(EntityType type, String key) {
		return new EntityObject(new EntityRef(type, key));
	}

	/** A Doc entity; a null value or no files leave that attribute unset. */
	EntityObject doc(String key, G5BinaryObjectRef file, G5Structure pair, G5BinaryObjectRef... files) {
		EntityObject entity = entity(doc, key).setValue(this.file, file).setValue(this.pair, pair);
		// With no files the Files attribute is left out rather than set to an empty array:
		// doc("k", a, null) leaves it unset, while doc("k", a, null, b, c) sets a two-element
		// array.
		return files.length == 0 ? entity : entity.setValue(this.files, G5Array.of(files));
	}

	void write(EntityObject... entities) {
		// All entities share one transaction that is committed only after the loop; if a write
		// throws, commit is skipped and closing the resource ends the transaction uncommitted.
		try (Transaction transaction = host.getTransactionManager().beginTransaction()) {
			for (EntityObject entity : entities)
				host.getEntityRuntime().write(entity);
			transaction.commit();
		}
	}

	void inTransaction(Runnable action) {
		try (Transaction transaction = host.getTransactionManager().beginTransaction()) {
			action.run();
			transaction.commit();
		}
	}

	Set<BlobIndex.BlobLocator> links(EntityType type) {
		// Reads the index by the type's unique id, giving every locator recorded for entities of
		// that type.
		return host.getBlobIndex().findBlobLocators(type.getUniqueId());
	}

	static BlobIndex.BlobLocator link(G5BinaryObjectRef blob, EntityObject entity, AttributeModel property) {
		// Builds the expected locator from the blob id, the entity's key string and the attribute
		// id, for comparison with links().
		return new BlobIndex.BlobLocator(blob.id(), entity.getReference().getKeyString(), property.getId());
	}

	static BlobIndex.BlobRef ref(G5BinaryObjectRef blob, AttributeModel property) {
		return new BlobIndex.BlobRef(blob.id(), property);
	}

	/** All rows of the links table, duplicates included. */
	int linkRows() {
		int rows = 0;
		// Counts by walking a select of the blob id column over the links table; unlike links(),
		// which returns a set, this shows duplicated rows.
		try (ITreeSqlRowSet rowSet = host.getDatabase().executeQuery(
				selectQuery(select(field(BinaryCommonConstants.BLOB_ID)), from(BinaryCommonConstants.BLOB_LINKS_TABLE.getTableName())),
				TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow ignored : rowSet)
				rows++;
		}
		return rows;
	}

	Set<G5BinaryObjectRef> persistent(G5BinaryObjectRef... blobs) {
		Set<G5BinaryObjectRef> result = new HashSet<>();
		for (G5BinaryObjectRef blob : blobs) {
			// The cast reads the generation; for example persistent(a, b) where only a has become
			// persistent returns {a}.
			if (((ImmutableBlob) host.getBinaryService().findBlob(blob.id())).getGeneration() == BlobGeneration.PERSISTENT)
				result.add(blob);
		}
		return result;
	}
}
