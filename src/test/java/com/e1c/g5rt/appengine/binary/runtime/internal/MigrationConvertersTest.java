/*
 * Runs the example host's data migrator between an old and an updated ConfigurationMigrationModel
 * and checks how the bound converters rewrite rows. Each test builds views with the helpers below
 * and creates the tables the host lacks. It then inserts rows through TreeSQL insert statements on
 * the host's in-memory executor, calls migrate, and reads rows back sorted by their first column.
 * Scenarios cover expiration times of blob rows, generation values, the distinct view of owner and
 * property ids, and rows of binary properties removed from the configuration. Tests that run
 * several scenarios call setUp between them so each scenario starts on a new host.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.BLOB_TABLE;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.EXPIRATION_TIME;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.GENERATION;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.ID;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.UPLOAD_TIME;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.objectTypeId;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.ownerId;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.ownerTypeId;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.propertyId;
import static com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants.validGenerationField;
import static com.e1c.g5rt.appengine.binary.runtime.internal.BlobExpirationFieldConverter.TIMESTAMP;
import static com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration.PERSISTENT;
import static com.e1c.g5rt.appengine.binary.runtime.internal.BlobGeneration.TRANSIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.Field;
import com.e1c.g5.datalayer.views.IField;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.MultipleField;
import com.e1c.g5.datalayer.views.TableView;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.types.G5Type;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.TypeDomain;
import com.e1c.g5rt.types.base.UuidG5Type;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The four converters as the example host binds them, applied by the migration stand-in to tables
 * of the host's database.
 */
class MigrationConvertersTest {

	private static final LongName GENERATION_VIEW = BinaryCommonConstants.generationView.viewName();
	private static final LongName DISTINCT_VIEW = BinaryCommonConstants.distinctView.viewName();
	/**
	 * A view outside the host's binary tables, used to show that converters leave rows of other
	 * views as they were.
	 */
	private static final LongName OTHER_VIEW = LongName.unqualified("OTHER_VIEW");
	/**
	 * Type given to every field that view() makes, and to the property ids of the non-UUID
	 * distinct view.
	 */
	private static final IG5Type STRING = new G5Type("String");
	private static final UUID ZERO = new UUID(0L, 0L);
	private static final Instant T1 = Instant.parse("2021-03-01T10:00:00Z");
	private static final Instant T2 = Instant.parse("2021-03-02T10:00:00Z");
	/**
	 * T1 and T2 are a day apart and T3 is later than both, so an expiration derived from a
	 * timestamp can be told from the stored T3.
	 */
	private static final Instant T3 = Instant.parse("2021-04-01T10:00:00Z");

	@TempDir
	Path folder;

	private ExampleHost host;
	private InMemoryTreeSqlExecutor database;

	/**
	 * Runs before each test and is also called inside tests to replace host and database, so the
	 * next scenario works on a new host instead of the tables the previous one created.
	 */
	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		database = host.getDatabase();
	}

	// J19

	@Test
	void expirationOfBlobRowsComesFromTheirTimestampUnlessPersistent() {
		insertBlobRows();
		TableView other = view(OTHER_VIEW, GENERATION, TIMESTAMP, EXPIRATION_TIME);
		createTables(model(other));
		insert(OTHER_VIEW, GENERATION, TRANSIENT.id(), TIMESTAMP, T1, EXPIRATION_TIME, T3);

		// Both models hold the blob table and OTHER_VIEW unchanged and skipConversion is false, so
		// no view is added or removed and converters are not skipped.
		migrate(false, blobTableView(), other);

		// Rows are sorted by ID, so index 0 is the persistent b1 and index 1 is the transient b2.
		List<Map<String, Object>> blobs = rows(BLOB_TABLE.viewName(), ID, EXPIRATION_TIME, UPLOAD_TIME, TIMESTAMP);
		// b1 is persistent, so its stored expiration T3 becomes null.
		assertNull(blobs.get(0).get("EXPIRATION_TIME"));
		// b2's expiration becomes its TIMESTAMP plus one hour, T2 + 1h, instead of T3, while its
		// upload time and timestamp stay as inserted.
		assertEquals(T2.plus(Duration.ofHours(1)), blobs.get(1).get("EXPIRATION_TIME"));
		assertEquals(List.of(T1, T2), List.of(blobs.get(0).get("UPLOAD_TIME"), blobs.get(1).get("UPLOAD_TIME")));
		assertEquals(T2, blobs.get(1).get("TIMESTAMP"));
		// OTHER_VIEW has the same column names and a transient row, yet its expiration stays T3,
		// so the rule holds only for the blob table.
		assertEquals(T3, rows(OTHER_VIEW, EXPIRATION_TIME).get(0).get("EXPIRATION_TIME"));
	}

	@Test
	void expirationIsKeptWhenTheMigrationSkipsConversion() {
		insertBlobRows();

		// With skipConversion true, even the persistent b1, whose expiration the conversion sets
		// to null, keeps T3.
		migrate(true, blobTableView());

		for (Map<String, Object> row : rows(BLOB_TABLE.viewName(), ID, EXPIRATION_TIME)) {
			assertEquals(T3, row.get("EXPIRATION_TIME"));
		}
	}

	// J20

	@Test
	void transientGenerationWithoutValidGenerationBecomesPersistent() {
		// Only the first row changes: a transient row with a null valid generation becomes
		// persistent, while the transient row holding 5 keeps its generation.
		assertEquals(List.of(PERSISTENT, TRANSIENT, PERSISTENT), migrateGenerations(GENERATION_VIEW, true, Map.of()));
	}

	@Test
	void generationIsConvertedOnlyInTheGenerationViewWithValidGenerationFieldAndNoParameter() {
		// Each of the three runs drops one condition of the conversion: a validGeneration
		// parameter is present, the valid generation field is absent, or the view is not the
		// generation view. In every run all three rows keep the generations they were inserted
		// with.
		List<BlobGeneration> unchanged = List.of(TRANSIENT, TRANSIENT, PERSISTENT);
		assertEquals(unchanged, migrateGenerations(GENERATION_VIEW, true, Map.of("validGeneration", true)));
		setUp();
		assertEquals(unchanged, migrateGenerations(GENERATION_VIEW, false, Map.of()));
		setUp();
		assertEquals(unchanged, migrateGenerations(OTHER_VIEW, true, Map.of()));
	}

	// J21

	@Test
	void distinctViewWithNonUuidPropertyIdCollapsesToZeroPropertyId() {
		// o1 holds two properties of one type: one row is left for it
		List<Map<String, Object>> rows = migrateDistinctView(DISTINCT_VIEW, STRING, "p1", "p2", "p3");

		// The two o1 rows differ only in property id; once both become the zero UUID they are the
		// same row, and only one remains.
		assertEquals(2, rows.size());
		assertEquals(List.of("o1", "o2"), column(rows, ownerId));
		assertEquals(List.of("t1", "t2"), column(rows, ownerTypeId));
		assertEquals(List.of(ZERO, ZERO), column(rows, propertyId));
		assertEquals(List.of("A", "B"), column(rows, objectTypeId));
	}

	@Test
	void distinctViewRowsCarryOverWhenPropertyIdIsUuidOrTheViewIsAnother() {
		UUID[] ids = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
		List<Object> kept = column(migrateDistinctView(DISTINCT_VIEW, UuidG5Type.INSTANCE, (Object[]) ids), propertyId);
		assertEquals(3, kept.size());
		// Compared as sets because the two o1 rows tie on owner id, the sort column, so their
		// order is not fixed.
		assertEquals(Set.of(ids), Set.copyOf(kept));

		setUp();
		// In OTHER_VIEW the same change of property id type from String to UUID keeps all three
		// rows with their string values.
		kept = column(migrateDistinctView(OTHER_VIEW, STRING, "p1", "p2", "p3"), propertyId);
		assertEquals(3, kept.size());
		assertEquals(Set.of("p1", "p2", "p3"), Set.copyOf(kept));
	}

	@Test
	void newDistinctViewStartsEmpty() {
		// The old model is empty, so the distinct view appears only in the updated model and there
		// are no rows to carry over.
		migrate(false, new ConfigurationMigrationModel(), model(distinctView(DISTINCT_VIEW, UuidG5Type.INSTANCE)));

		assertEquals(List.of(), rows(DISTINCT_VIEW, ownerId));
	}

	// J22

	@Test
	void rowsOfRemovedBinaryPropertiesAreDropped() {
		UUID p1 = UUID.randomUUID();
		UUID p2 = UUID.randomUUID();
		UUID p3 = UUID.randomUUID();
		UUID p4 = UUID.randomUUID();
		UUID p5 = UUID.randomUUID();
		ConfigurationMigrationModel old = propertiesModel(p1, p2, p3, p4, p5);
		fillDistinctView(old, new Object[][] {{"o1", "t", p1, "A"}, {"o2", "t", p2, "A"}, {"o3", "t", p3, "B"},
				{"o4", "t", p4, "A"}, {"o5", "t", p5, "A"}, {"o6", "t", p2, "B"}});

		// A loses p2 and p4; p5 is not binary, and B keeps p3 and never had p2
		migrate(false, old, propertiesModel(p1, null, p3, null, null));

		List<Map<String, Object>> rows = rows(DISTINCT_VIEW, ownerId, objectTypeId, propertyId);
		// Removal is matched on object type and property id together: o6 holds p2 like the dropped
		// o2 but has type B and survives. The multiple property p4 counts as binary, so o4 is
		// dropped too.
		assertEquals(List.of("o1", "o3", "o5", "o6"), column(rows, ownerId));
	}

	@Test
	void withNoPropertyRemovedEveryRowIsKept() {
		UUID p1 = UUID.randomUUID();
		UUID p3 = UUID.randomUUID();
		ConfigurationMigrationModel old = propertiesModel(p1, null, p3, null, null);
		// The third row's type C is in neither model and its property id is random, yet it is kept
		// when the old and updated models match.
		fillDistinctView(old, new Object[][] {{"o1", "t", p1, "A"}, {"o2", "t", p3, "B"}, {"o3", "t", UUID.randomUUID(), "C"}});

		migrate(false, old, propertiesModel(p1, null, p3, null, null));

		assertEquals(3, rows(DISTINCT_VIEW, ownerId).size());
	}

	// models and data

	/** A model whose type A has the properties p1, p2, p4 (multiple) and p5 (not binary), and B has p3; null: absent. */
	private ConfigurationMigrationModel propertiesModel(UUID p1, UUID p2, UUID p3, UUID p4, UUID p5) {
		// The distinct view is added before the document views; fillDistinctView writes into the
		// first entity the model lists.
		ConfigurationMigrationModel model = model(distinctView(DISTINCT_VIEW, UuidG5Type.INSTANCE));
		TableView a = new TableView(LongName.unqualified("DOC_A"));
		// The configurationObjectTypeId parameter gives DOC_A the object type id A, the same value
		// the rows carry in their object type column.
		model.addView(a, Map.of("configurationObjectTypeId", "A"));
		addProperty(model, a, "F1", BinaryTypes.BINARY, p1);
		addProperty(model, a, "F2", BinaryTypes.BINARY, p2);
		addProperty(model, a, "F5", STRING, p5);
		if (p4 != null) {
			// F4 is a multiple field whose items are stored in their own view DOC_A_F4 of OWNER
			// and ITEM. The property id goes on the field, and the storage view is added to the
			// model beside DOC_A.
			MultipleField items = new MultipleField(a, ShortName.unqualified("F4"), new QNames("F4"),
					TypeDomain.of(BinaryTypes.BINARY), LongName.unqualified("DOC_A_F4"), field("OWNER", STRING),
					field("ITEM", BinaryTypes.BINARY));
			a.addField(items);
			model.setParameters(a, items, Map.of("propertyId", p4));
			model.addView(items.getStorageView(), Map.of());
		}
		TableView b = new TableView(LongName.unqualified("DOC_B"));
		model.addView(b, Map.of("configurationObjectTypeId", "B"));
		addProperty(model, b, "F3", BinaryTypes.BINARY, p3);
		return model;
	}

	/**
	 * A null id leaves the property out, so one helper builds both the old model and one with
	 * properties removed.
	 */
	private static void addProperty(ConfigurationMigrationModel model, TableView view, String name, IG5Type type, UUID id) {
		if (id != null) {
			IField field = field(name, type);
			view.addField(field);
			model.setParameters(view, field, Map.of("propertyId", id));
		}
	}

	private List<Map<String, Object>> migrateDistinctView(LongName name, IG5Type oldPropertyType, Object... propertyIds) {
		// The old view's property id has the given type and the updated one is always UUID. At
		// least three ids are needed, and the first two rows share owner o1 and owner type t1.
		ConfigurationMigrationModel old = model(distinctView(name, oldPropertyType));
		fillDistinctView(old, new Object[][] {
				{"o1", "t1", propertyIds[0], "A"}, {"o1", "t1", propertyIds[1], "A"}, {"o2", "t2", propertyIds[2], "B"}});
		migrate(false, old, model(distinctView(name, UuidG5Type.INSTANCE)));
		return rows(name, ownerId, ownerTypeId, propertyId, objectTypeId);
	}

	/** Rows of owner id, owner type id, property id and object type id. */
	private void fillDistinctView(ConfigurationMigrationModel old, Object[][] rows) {
		createTables(old);
		// Rows go into the first entity the model lists, which for these callers is the distinct
		// view.
		LongName name = old.getEntitiesModel().getEntities().iterator().next().getName();
		for (Object[] row : rows) {
			insert(name, ownerId, row[0], ownerTypeId, row[1], propertyId, row[2], objectTypeId, row[3]);
		}
	}

	private static TableView distinctView(LongName name, IG5Type propertyType) {
		// Owner id and owner type id are strings from view(); property id gets the given type and
		// object type id is a string.
		return view(name, ownerId, ownerTypeId).addField(field(propertyId.getNamePlain(), propertyType))
				.addField(field(objectTypeId.getNamePlain(), STRING));
	}

	/**
	 * Rows (TRANSIENT, null), (TRANSIENT, 5) and (PERSISTENT, null) of generation and valid generation,
	 * migrated to a view of generation alone; gives the generations after.
	 */
	private List<BlobGeneration> migrateGenerations(LongName name, boolean withValidGeneration, Map<String, ?> parameters) {
		TableView view = withValidGeneration ? view(name, ID, GENERATION, validGenerationField) : view(name, ID, GENERATION);
		// The parameters go on the old view only; the updated model is built with none.
		ConfigurationMigrationModel old = new ConfigurationMigrationModel().addView(view, parameters);
		createTables(old);
		Object[][] rows = {{TRANSIENT, null}, {TRANSIENT, 5}, {PERSISTENT, null}};
		for (int i = 0; i < rows.length; i++) {
			// IDs g0, g1 and g2 keep the rows in insertion order when read back sorted by ID;
			// generation is stored as the BlobGeneration's id.
			List<Object> values = new ArrayList<>(List.of(ID, "g" + i, GENERATION, ((BlobGeneration) rows[i][0]).id()));
			if (withValidGeneration) {
				values.addAll(Arrays.asList(validGenerationField, rows[i][1]));
			}
			insert(name, values.toArray());
		}

		// The updated view lists only ID and GENERATION, without the valid generation field.
		migrate(false, old, model(view(name, ID, GENERATION)));

		List<BlobGeneration> result = new ArrayList<>();
		for (Map<String, Object> row : rows(name, ID, GENERATION)) {
			// The column comes back as a BigDecimal. setScale(0) brings it to scale zero before
			// the id lookup and throws ArithmeticException if the value has a fraction.
			result.add(BlobGeneration.fromId(((BigDecimal) row.get("GENERATION")).setScale(0)));
		}
		return result;
	}

	private void insertBlobRows() {
		// b1 is persistent and b2 transient; both expire at T3, and each has an upload time equal
		// to its timestamp.
		insert(BLOB_TABLE.viewName(), ID, "b1", GENERATION, PERSISTENT.id(), TIMESTAMP, T1,
				EXPIRATION_TIME, T3, UPLOAD_TIME, T1);
		insert(BLOB_TABLE.viewName(), ID, "b2", GENERATION, TRANSIENT.id(), TIMESTAMP, T2,
				EXPIRATION_TIME, T3, UPLOAD_TIME, T2);
	}

	private static TableView blobTableView() {
		return view(BLOB_TABLE.viewName(), ID, GENERATION, TIMESTAMP, EXPIRATION_TIME, UPLOAD_TIME);
	}

	/** Migrates between two models of the same views. */
	private void migrate(boolean skipConversion, TableView... views) {
		// Passing the same views to both models means no view or field is added or removed.
		migrate(skipConversion, model(views), model(views));
	}

	private void migrate(boolean skipConversion, ConfigurationMigrationModel old, ConfigurationMigrationModel updated) {
		host.getDataMigrator().migrate(old, updated, skipConversion);
	}

	private static ConfigurationMigrationModel model(TableView... views) {
		ConfigurationMigrationModel model = new ConfigurationMigrationModel();
		for (TableView view : views) {
			model.addView(view, Map.of());
		}
		return model;
	}

	private static TableView view(LongName name, ShortName... fields) {
		TableView view = new TableView(name);
		for (ShortName field : fields) {
			// Each field is typed STRING whatever the column holds, and createTables passes only
			// the column names to the database.
			view.addField(field(field.getNamePlain(), STRING));
		}
		return view;
	}

	private static Field field(String name, IG5Type type) {
		return new Field(ShortName.unqualified(name), new QNames(name), TypeDomain.of(type));
	}

	/** Creates the tables of the model's views that the host has not created. */
	private void createTables(ConfigurationMigrationModel model) {
		for (ITableView view : model.getEntitiesModel().getEntities()) {
			// Tables listed in BinaryCommonConstants.TABLES are matched by name and left to the
			// host.
			if (BinaryCommonConstants.TABLES.stream().noneMatch(t -> t.getTableName().equals(view.getName()))) {
				List<ShortName> columns = new ArrayList<>();
				view.getFields().forEach(f -> columns.add(f.getName()));
				// Columns are the view's field names in field order, with no types.
				database.createTable(view.getName(), columns);
			}
		}
	}

	/** Inserts one row given as column names and values in turn. */
	private void insert(LongName table, Object... namesAndValues) {
		List<ShortName> columns = new ArrayList<>();
		List<IExpression> values = new ArrayList<>();
		// Arguments alternate name and value: insert(T, ID, "b1", GENERATION, 1) gives columns
		// [ID, GENERATION] and values ["b1", 1]. Names must be ShortName, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			columns.add((ShortName) namesAndValues[i]);
			values.add(Expressions.constant(namesAndValues[i + 1]));
		}
		// Values are inline constants, so no host parameters are needed.
		database.executeDml(QueryConstruct.insert(table, columns, values), HostParameterContainer.of());
	}

	/** The rows of the table ordered by the first column. */
	private List<Map<String, Object>> rows(LongName table, ShortName... columns) {
		List<IExpression> items = new ArrayList<>();
		for (ShortName column : columns) {
			items.add(QueryConstruct.field(column));
		}
		List<Map<String, Object>> result = new ArrayList<>();
		// Rows are sorted by columns[0], so at least one column is required; try-with-resources
		// closes the row set after reading.
		try (ITreeSqlRowSet rowSet = database.executeQuery(QueryConstruct.selectQuery(SelectList.select(items),
				QueryConstruct.from(table)).orderBy(QueryConstruct.field(columns[0])), TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : rowSet) {
				Map<String, Object> values = new HashMap<>();
				for (ShortName column : columns) {
					// Each row map is keyed by plain column names such as "EXPIRATION_TIME", which
					// the tests read back.
					values.put(column.getNamePlain(), row.get(column.getNamePlain()));
				}
				result.add(values);
			}
		}
		return result;
	}

	private static List<Object> column(List<Map<String, Object>> rows, ShortName column) {
		List<Object> result = new ArrayList<>();
		// Keeps row order; a column missing from a row map gives null.
		rows.forEach(row -> result.add(row.get(column.getNamePlain())));
		return result;
	}
}
