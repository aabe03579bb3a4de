// Stand-in for the platform's schema of the binary data tables: tables, fields and their data types.
package com.e1c.g5rt.appengine.binary.common;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.DataType;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.fields.MdField;

import java.util.Arrays;
import java.util.List;

/** Several constants may name one table or field; each such name is a plain alias. */
public final class BinaryCommonConstants {
	private BinaryCommonConstants() {
	}

	// the blob table
	public static final ShortName ID = ShortName.unqualified("BLOB_ID");
	public static final ShortName idColumn = ID;
	public static final ShortName BLOB_ID = ID;
	public static final ShortName CONTENT_TYPE = ShortName.unqualified("CONTENT_TYPE");
	public static final ShortName CONTENT_LENGTH = ShortName.unqualified("CONTENT_LENGTH");
	public static final ShortName CONTENT_ID = ShortName.unqualified("CONTENT_ID");
	public static final ShortName contentStorageIdColumn = CONTENT_ID;
	public static final ShortName SIGNATURE = ShortName.unqualified("SIGNATURE");
	public static final ShortName GENERATION = ShortName.unqualified("GENERATION");
	public static final ShortName generationColumn = GENERATION;
	public static final ShortName PERSISTENT = GENERATION;
	public static final ShortName EXPIRATION_TIME = ShortName.unqualified("EXPIRATION_TIME");
	public static final ShortName expirationColumn = EXPIRATION_TIME;
	public static final ShortName EXPIRES_AT = EXPIRATION_TIME;
	/** Read and written for applications before 2.0.52. */
	private static final ShortName TIMESTAMP = ShortNameUtil.sysEnName("TIMESTAMP");
	public static final ShortName UPLOADED_FROM_CLIENT = ShortName.unqualified("UPLOADED_FROM_CLIENT");
	public static final ShortName UPLOAD_TIME = ShortName.unqualified("UPLOAD_TIME");
	public static final ShortName PROPERTIES = ShortName.unqualified("PROPERTIES");
	public static final ShortName PARTS = ShortName.unqualified("PARTS");
	public static final ShortName STORAGE_ID = ShortName.unqualified("STORAGE_ID");
	public static final ShortName storageIdColumn = STORAGE_ID;

	// the links table
	public static final ShortName ENTITY_ID = ShortName.unqualified("ENTITY_ID");
	public static final ShortName PROPERTY_ID = ShortName.unqualified("PROPERTY_ID");
	public static final ShortName ENTITY_TYPE_ID = ShortName.unqualified("ENTITY_TYPE_ID");
	public static final ShortName TYPE_ID = ENTITY_TYPE_ID;

	// the migration views
	public static final ShortName generation = ShortName.unqualified("GENERATION");
	public static final ShortName validGenerationField = ShortName.unqualified("VALID_GENERATION");
	public static final ShortName ownerId = ShortName.unqualified("OWNER_ID");
	public static final ShortName ownerTypeId = ShortName.unqualified("OWNER_TYPE_ID");
	public static final ShortName propertyId = ShortName.unqualified("PROPERTY_ID");
	public static final ShortName objectTypeId = ShortName.unqualified("OBJECT_TYPE_ID");

	public static final Table BLOB_TABLE = new Table("BINARY_BLOBS",
			new MdField(ID, DataType.BYTES),
			new MdField(CONTENT_TYPE, DataType.STRING),
			new MdField(CONTENT_LENGTH, DataType.NUMBER),
			new MdField(CONTENT_ID, DataType.BYTES),
			new MdField(SIGNATURE, DataType.BYTES),
			new MdField(GENERATION, DataType.NUMBER),
			new MdField(EXPIRATION_TIME, DataType.INSTANT),
			new MdField(TIMESTAMP, DataType.INSTANT),
			new MdField(UPLOADED_FROM_CLIENT, DataType.BOOLEAN),
			new MdField(UPLOAD_TIME, DataType.INSTANT),
			new MdField(PROPERTIES, DataType.STRING),
			new MdField(PARTS, DataType.STRING),
			new MdField(STORAGE_ID, DataType.UUID));
	public static final Table blobTable = BLOB_TABLE;
	public static final Table BLOBS_TABLE = BLOB_TABLE;

	/** Content no blob row refers to any more; the blob table has a field of each of these names. */
	public static final Table CONTENT_TABLE = new Table("BINARY_CONTENTS",
			new MdField(CONTENT_ID, DataType.BYTES),
			new MdField(STORAGE_ID, DataType.UUID),
			new MdField(SIGNATURE, DataType.BYTES));
	public static final Table contentTable = CONTENT_TABLE;

	/** Links from entity properties to blobs; the blob id field is named as in the blob table. */
	public static final Table BLOB_LINKS_TABLE = new Table("BINARY_BLOB_LINKS",
			new MdField(BLOB_ID, DataType.BYTES),
			new MdField(ENTITY_ID, DataType.STRING),
			new MdField(PROPERTY_ID, DataType.UUID),
			new MdField(ENTITY_TYPE_ID, DataType.STRING));
	public static final Table BLOB_REFS_TABLE = BLOB_LINKS_TABLE;
	public static final Table referenceTable = BLOB_LINKS_TABLE;

	/** The tables of the current schema, which an application's database holds. */
	public static final List<Table> TABLES = Arrays.asList(BLOB_TABLE, CONTENT_TABLE, BLOB_LINKS_TABLE);

	/** The view whose generation field the migration converts. */
	public static final Table generationView = new Table("BINARY_GENERATIONS",
			new MdField(ID, DataType.BYTES),
			new MdField(generation, DataType.NUMBER));

	/** The view of distinct owner, property and object type rows the migration rebuilds. */
	public static final Table distinctView = new Table("BINARY_DISTINCT_OWNERS",
			new MdField(ownerId, DataType.STRING),
			new MdField(ownerTypeId, DataType.STRING),
			new MdField(propertyId, DataType.UUID),
			new MdField(objectTypeId, DataType.STRING));

	/** A table or view of the schema with its fields in order. */
	public static final class Table {
		private final LongName name;
		private final List<MdField> fields;

		private Table(String name, MdField... fields) {
			this.name = LongName.unqualified(name);
			this.fields = Arrays.asList(fields);
		}

		public LongName getTableName() {
			return name;
		}

		public LongName getView() {
			return name;
		}

		public LongName viewName() {
			return name;
		}

		public List<MdField> getFields() {
			return fields;
		}

		public MdField getField(ShortName fieldName) {
			for (MdField field : fields) {
				if (field.getName().equals(fieldName)) {
					return field;
				}
			}
			throw new IllegalArgumentException(name + " has no field " + fieldName);
		}
	}
}
