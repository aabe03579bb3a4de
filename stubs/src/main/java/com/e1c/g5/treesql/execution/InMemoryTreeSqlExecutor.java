// Stand-in for the platform's TreeSQL executor and temp tables manager: an in-memory database of Java values.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.impl.TempTableRegularFieldData;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.AggregateExpression;
import com.e1c.g5.treesql.ast.expressions.AliasedExpression;
import com.e1c.g5.treesql.ast.expressions.CaseExpression;
import com.e1c.g5.treesql.ast.expressions.CompareExpression;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.InExpression;
import com.e1c.g5.treesql.ast.expressions.IsNullExpression;
import com.e1c.g5.treesql.ast.expressions.NotExpression;
import com.e1c.g5.treesql.ast.expressions.SubqueryExpression;
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression;
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.expressions.value.NamedParameterExpression;
import com.e1c.g5.treesql.ast.statements.DeleteStatement;
import com.e1c.g5.treesql.ast.statements.DmlStatement;
import com.e1c.g5.treesql.ast.statements.IFromListItem;
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.JoinFromListItem;
import com.e1c.g5.treesql.ast.statements.JoinType;
import com.e1c.g5.treesql.ast.statements.NamedFromListItem;
import com.e1c.g5.treesql.ast.statements.QueryFromListItem;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;
import com.e1c.g5.treesql.lang.functions.datetime.InstantAddDurationFunctionExpression;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Tables hold rows of Java values, stored as given except that whole numbers become BigDecimal.
 * Values compare by kind: ByteString unsigned byte by byte, numbers by value, UUID, Instant,
 * String and Boolean by their natural order; a comparison with null is false. One instance is
 * both the executor and the temp tables manager. Changes made by a thread while it holds an
 * {@link UndoLog} are recorded so that the log can take them back.
 */
public final class InMemoryTreeSqlExecutor implements ITreeSqlExecutor, ITreeSqlConnectionTempTablesManager {

	private static final IHostParameterContainer NO_PARAMETERS = name -> {
		throw new IllegalArgumentException("No value for the parameter " + name);
	};

	private final Map<LongName, Table> tables = new HashMap<>();
	private final ThreadLocal<UndoLog> undoLog = new ThreadLocal<>();

	/** Creates an empty regular table with the given columns. */
	public synchronized void createTable(LongName name, List<ShortName> columns) {
		if (tables.containsKey(name)) {
			throw new IllegalStateException("The table " + name + " already exists");
		}
		tables.put(name, new Table(name, columns, new Object[columns.size()]));
	}

	/** Drops a regular table with its rows. */
	public synchronized void dropTable(LongName name) {
		if (tables.remove(name) == null) {
			throw new IllegalArgumentException("No table " + name);
		}
	}

	/** Starts recording the changes of the current thread, which must not be recording already. */
	public UndoLog startUndoLog() {
		if (undoLog.get() != null) {
			throw new IllegalStateException("The thread already records its changes");
		}
		UndoLog log = new UndoLog();
		undoLog.set(log);
		return log;
	}

	@Override
	public ITreeSqlTempTablesScope createTempTablesScope() {
		return new TempTablesScope();
	}

	@Override
	public synchronized void createTempTable(ITreeSqlTempTablesScope scope, LongName name,
			List<TempTableRegularFieldData> fields) {
		TempTablesScope open = open(scope);
		if (open.tables.containsKey(name)) {
			throw new IllegalStateException("The temp table " + name + " already exists");
		}
		List<ShortName> columns = new ArrayList<>();
		Object[] defaults = new Object[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			columns.add(fields.get(i).getName());
			defaults[i] = normalize(fields.get(i).getDefaultValue());
		}
		open.tables.put(name, new Table(name, columns, defaults));
		open.fields.put(name, Collections.unmodifiableList(new ArrayList<>(fields)));
	}

	@Override
	public synchronized void createTempTableIndex(ITreeSqlTempTablesScope scope, LongName index, LongName table,
			List<ShortName> columns) {
		Table temp = tempTable(scope, table);
		for (ShortName column : columns) {
			temp.column(column);
		}
		if (temp.indexes.putIfAbsent(index, new ArrayList<>(columns)) != null) {
			throw new IllegalStateException("The index " + index + " already exists");
		}
	}

	@Override
	public synchronized void truncateTempTable(ITreeSqlTempTablesScope scope, LongName name) {
		Table temp = tempTable(scope, name);
		Set<Object[]> all = identitySet();
		all.addAll(temp.rows);
		temp.delete(all);
	}

	@Override
	public ITreeSqlRowSet executeQuery(SelectStatement query, TreeSqlExecuteOptions options) {
		return query(null, query, NO_PARAMETERS);
	}

	@Override
	public ITreeSqlRowSet executeQuery(SelectStatement query, IHostParameterContainer parameters,
			TreeSqlExecuteOptions options) {
		return query(null, query, parameters);
	}

	@Override
	public ITreeSqlRowSet executeQuery(ITreeSqlTempTablesScope scope, SelectStatement query) {
		return query(open(scope), query, NO_PARAMETERS);
	}

	@Override
	public ITreeSqlRowSet executeQuery(ITreeSqlTempTablesScope scope, SelectStatement query,
			TreeSqlExecuteOptions options) {
		return query(open(scope), query, NO_PARAMETERS);
	}

	@Override
	public int executeDml(DmlStatement statement, IHostParameterContainer parameters) {
		return dml(null, statement, parameters);
	}

	@Override
	public int executeDml(ITreeSqlTempTablesScope scope, DmlStatement statement) {
		return dml(open(scope), statement, NO_PARAMETERS);
	}

	@Override
	public int executeDml(ITreeSqlTempTablesScope scope, DmlStatement statement, IHostParameterContainer parameters) {
		return dml(open(scope), statement, parameters);
	}

	@Override
	public int executeDmlBatch(DmlStatement statement, List<? extends IHostParameterContainer> parameters) {
		return batch(null, statement, parameters);
	}

	@Override
	public int executeDmlBatch(ITreeSqlTempTablesScope scope, DmlStatement statement,
			List<? extends IHostParameterContainer> parameters) {
		return batch(open(scope), statement, parameters);
	}

	private synchronized ITreeSqlRowSet query(TempTablesScope scope, SelectStatement query,
			IHostParameterContainer parameters) {
		return new RowSet(new Execution(scope, parameters).select(query));
	}

	private synchronized int batch(TempTablesScope scope, DmlStatement statement,
			List<? extends IHostParameterContainer> parameters) {
		int touched = 0;
		for (IHostParameterContainer each : parameters) {
			touched += dml(scope, statement, each);
		}
		return touched;
	}

	private synchronized int dml(TempTablesScope scope, DmlStatement statement, IHostParameterContainer parameters) {
		Execution execution = new Execution(scope, parameters);
		if (statement instanceof InsertValuesStatement) {
			return execution.insertValues((InsertValuesStatement) statement);
		} else if (statement instanceof InsertSelectStatement) {
			return execution.insertSelect((InsertSelectStatement) statement);
		} else if (statement instanceof UpdateStatement) {
			return execution.update((UpdateStatement) statement);
		} else {
			return execution.delete((DeleteStatement) statement);
		}
	}

	private TempTablesScope open(ITreeSqlTempTablesScope scope) {
		if (!(scope instanceof TempTablesScope) || ((TempTablesScope) scope).executor() != this) {
			throw new IllegalArgumentException("The scope does not belong to this executor");
		}
		TempTablesScope open = (TempTablesScope) scope;
		if (open.closed) {
			throw new IllegalStateException("The temp tables scope is closed");
		}
		return open;
	}

	private Table tempTable(ITreeSqlTempTablesScope scope, LongName name) {
		Table temp = open(scope).tables.get(name);
		if (temp == null) {
			throw new IllegalArgumentException("No temp table " + name + " in the scope");
		}
		return temp;
	}

	private void log(Runnable undo) {
		UndoLog log = undoLog.get();
		if (log != null) {
			log.entries.add(undo);
		}
	}

	private static Set<Object[]> identitySet() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/** Whole numbers (and any other number) are kept as BigDecimal. */
	static Object normalize(Object value) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return decimal(value);
		}
		return value;
	}

	static BigDecimal decimal(Object number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		} else if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		} else if (number instanceof Double || number instanceof Float) {
			return BigDecimal.valueOf(((Number) number).doubleValue());
		}
		return BigDecimal.valueOf(((Number) number).longValue());
	}

	@SuppressWarnings("unchecked")
	static int compare(Object a, Object b) {
		if (a instanceof ByteString && b instanceof ByteString) {
			ByteString x = (ByteString) a;
			ByteString y = (ByteString) b;
			for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
				int c = Integer.compare(x.byteAt(i) & 0xFF, y.byteAt(i) & 0xFF);
				if (c != 0) {
					return c;
				}
			}
			return Integer.compare(x.size(), y.size());
		} else if (a instanceof Number && b instanceof Number) {
			return decimal(a).compareTo(decimal(b));
		} else if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		throw new IllegalArgumentException("Cannot compare " + a.getClass().getName() + " with " + b.getClass().getName());
	}

	static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return false;
		}
		return a instanceof Number && b instanceof Number ? decimal(a).compareTo(decimal(b)) == 0 : a.equals(b);
	}

	/** Equality of whole rows, where null equals null (for grouping and DISTINCT). */
	private static boolean sameRow(Object[] a, Object[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == null ? b[i] != null : !same(a[i], b[i])) {
				return false;
			}
		}
		return true;
	}

	/** Nulls first. */
	private static int compareNullable(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return compare(a, b);
	}

	/** Changes of one thread, recorded until they are released or taken back. */
	public final class UndoLog {
		private final List<Runnable> entries = new ArrayList<>();

		/** Takes back every recorded change, last first, and stops recording. */
		public void rollback() {
			synchronized (InMemoryTreeSqlExecutor.this) {
				for (int i = entries.size() - 1; i >= 0; i--) {
					entries.get(i).run();
				}
			}
			release();
		}

		/** Keeps the changes and stops recording. */
		public void release() {
			entries.clear();
			if (undoLog.get() == this) {
				undoLog.remove();
			}
		}
	}

	private final class Table {
		final LongName name;
		final Map<String, Integer> columns = new HashMap<>();
		final Object[] defaults;
		final List<Object[]> rows = new ArrayList<>();
		final Map<LongName, List<ShortName>> indexes = new HashMap<>();

		Table(LongName name, List<ShortName> columns, Object[] defaults) {
			this.name = name;
			this.defaults = defaults;
			for (int i = 0; i < columns.size(); i++) {
				if (this.columns.put(columns.get(i).getNamePlain(), i) != null) {
					throw new IllegalArgumentException("The column " + columns.get(i) + " appears twice in " + name);
				}
			}
		}

		int column(ShortName column) {
			Integer index = columns.get(column.getNamePlain());
			if (index == null) {
				throw new IllegalArgumentException("The table " + name + " has no column " + column);
			}
			return index;
		}

		int[] columns(List<ShortName> names) {
			int[] result = new int[names.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = column(names.get(i));
			}
			return result;
		}

		void insert(int[] columns, Object[] values) {
			Object[] row = defaults.clone();
			for (int i = 0; i < columns.length; i++) {
				row[columns[i]] = normalize(values[i]);
			}
			rows.add(row);
			log(() -> rows.remove(row));
		}

		void update(Object[] row, int[] columns, Object[] values) {
			Object[] old = row.clone();
			log(() -> System.arraycopy(old, 0, row, 0, old.length));
			for (int i = 0; i < columns.length; i++) {
				row[columns[i]] = normalize(values[i]);
			}
		}

		int delete(Set<Object[]> doomed) {
			int deleted = 0;
			for (int i = rows.size() - 1; i >= 0; i--) {
				Object[] row = rows.get(i);
				if (doomed.contains(row)) {
					rows.remove(i);
					int at = i;
					log(() -> rows.add(at, row));
					deleted++;
				}
			}
			return deleted;
		}
	}

	private final class TempTablesScope implements ITreeSqlTempTablesScope {
		final Map<LongName, Table> tables = new LinkedHashMap<>();
		final Map<LongName, List<TempTableRegularFieldData>> fields = new LinkedHashMap<>();
		boolean closed;

		InMemoryTreeSqlExecutor executor() {
			return InMemoryTreeSqlExecutor.this;
		}

		@Override
		public Map<LongName, List<TempTableRegularFieldData>> getTempTables() {
			synchronized (InMemoryTreeSqlExecutor.this) {
				return Collections.unmodifiableMap(new LinkedHashMap<>(fields));
			}
		}

		@Override
		public void close() {
			synchronized (InMemoryTreeSqlExecutor.this) {
				tables.clear();
				fields.clear();
				closed = true;
			}
		}
	}

	/** A row source: a table, a subquery or a join. */
	private static final class Binding {
		final String alias;
		final String table;
		final Map<String, Integer> columns;
		final Table stored;

		Binding(String alias, String table, Map<String, Integer> columns, Table stored) {
			this.alias = alias;
			this.table = table;
			this.columns = columns;
			this.stored = stored;
		}
	}

	/** The rows of a FROM list: per row, one value array per binding (null where a left join found none). */
	private static final class Source {
		final List<Binding> bindings;
		final List<Object[][]> rows = new ArrayList<>();

		Source(List<Binding> bindings) {
			this.bindings = bindings;
		}
	}

	private static final class Result {
		final List<String> columns;
		final List<Object[]> rows;

		Result(List<String> columns, List<Object[]> rows) {
			this.columns = columns;
			this.rows = rows;
		}
	}

	/** The row an expression is evaluated on; the output row lets ORDER BY name a result column. */
	private static final class Frame {
		static final Frame EMPTY = new Frame(Collections.emptyList(), new Object[0][], null, null);

		final List<Binding> bindings;
		final Object[][] parts;
		final List<String> outputColumns;
		final Object[] output;

		Frame(List<Binding> bindings, Object[][] parts, List<String> outputColumns, Object[] output) {
			this.bindings = bindings;
			this.parts = parts;
			this.outputColumns = outputColumns;
			this.output = output;
		}

		Object field(FieldExpression field) {
			String source = field.getSource() == null ? null : field.getSource().getNamePlain();
			String name = field.getName().getNamePlain();
			int found = -1;
			int column = -1;
			for (int i = 0; i < bindings.size(); i++) {
				Binding binding = bindings.get(i);
				if (source != null && !source.equals(binding.alias)
						&& !(binding.alias == null && source.equals(binding.table))) {
					continue;
				}
				Integer index = binding.columns.get(name);
				if (index != null) {
					if (found >= 0) {
						throw new IllegalArgumentException("The field " + name + " is ambiguous");
					}
					found = i;
					column = index;
				}
			}
			if (found < 0) {
				if (source == null && output != null && outputColumns.contains(name)) {
					return output[outputColumns.indexOf(name)];
				}
				throw new IllegalArgumentException("Unknown field " + (source == null ? "" : source + ".") + name);
			}
			return parts[found] == null ? null : parts[found][column];
		}
	}

	/** One run of a statement with one set of parameter values. */
	private final class Execution {
		final TempTablesScope scope;
		final IHostParameterContainer parameters;
		final Map<SelectStatement, List<Object>> subqueries = new IdentityHashMap<>();

		Execution(TempTablesScope scope, IHostParameterContainer parameters) {
			this.scope = scope;
			this.parameters = parameters;
		}

		Table table(LongName name) {
			Table table = scope == null ? null : scope.tables.get(name);
			if (table == null) {
				table = tables.get(name);
			}
			if (table == null) {
				throw new IllegalArgumentException("No table " + name);
			}
			return table;
		}

		Binding binding(Table table, ShortName alias) {
			return new Binding(alias == null ? null : alias.getNamePlain(), table.name.getNamePlain(), table.columns, table);
		}

		boolean holds(IExpression condition, Frame frame) {
			return condition == null || Boolean.TRUE.equals(eval(condition, frame, null));
		}

		int insertValues(InsertValuesStatement statement) {
			Table table = table(statement.getTable());
			Object[] values = new Object[statement.getValues().size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = eval(statement.getValues().get(i), Frame.EMPTY, null);
			}
			table.insert(table.columns(statement.getColumns()), values);
			return 1;
		}

		int insertSelect(InsertSelectStatement statement) {
			Table table = table(statement.getTable());
			int[] columns = table.columns(statement.getColumns());
			Result result = select(statement.getQuery());
			if (result.columns.size() != columns.length) {
				throw new IllegalArgumentException("INSERT lists " + columns.length + " columns, its query gives "
						+ result.columns.size());
			}
			for (Object[] row : result.rows) {
				table.insert(columns, row);
			}
			return result.rows.size();
		}

		int update(UpdateStatement statement) {
			Table table = table(statement.getTable());
			List<Binding> bindings = Collections.singletonList(binding(table, null));
			List<UpdateStatement.Assignment> assignments = statement.getAssignments();
			int[] columns = new int[assignments.size()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = table.column(assignments.get(i).getField());
			}
			List<Object[]> targets = new ArrayList<>();
			List<Object[]> values = new ArrayList<>();
			for (Object[] row : table.rows) {
				Frame frame = new Frame(bindings, new Object[][] {row}, null, null);
				if (holds(statement.getWhere(), frame)) {
					Object[] newValues = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						newValues[i] = eval(assignments.get(i).getValue(), frame, null);
					}
					targets.add(row);
					values.add(newValues);
				}
			}
			for (int i = 0; i < targets.size(); i++) {
				table.update(targets.get(i), columns, values.get(i));
			}
			return targets.size();
		}

		int delete(DeleteStatement statement) {
			Set<Object[]> doomed = identitySet();
			Table table;
			if (statement.getTable() != null) {
				table = table(statement.getTable());
				List<Binding> bindings = Collections.singletonList(binding(table, null));
				for (Object[] row : table.rows) {
					if (holds(statement.getWhere(), new Frame(bindings, new Object[][] {row}, null, null))) {
						doomed.add(row);
					}
				}
			} else {
				Source source = from(statement.getFrom());
				int target = -1;
				for (int i = 0; i < source.bindings.size(); i++) {
					if (statement.getAlias().getNamePlain().equals(source.bindings.get(i).alias)
							&& source.bindings.get(i).stored != null) {
						target = i;
					}
				}
				if (target < 0) {
					throw new IllegalArgumentException("No table under the alias " + statement.getAlias());
				}
				table = source.bindings.get(target).stored;
				for (Object[][] parts : source.rows) {
					if (parts[target] != null && holds(statement.getWhere(), new Frame(source.bindings, parts, null, null))) {
						doomed.add(parts[target]);
					}
				}
			}
			return table.delete(doomed);
		}

		Result select(SelectStatement query) {
			Source source = from(query.getFrom());
			List<Frame> frames = new ArrayList<>();
			for (Object[][] parts : source.rows) {
				Frame frame = new Frame(source.bindings, parts, null, null);
				if (holds(query.getWhere(), frame)) {
					frames.add(frame);
				}
			}

			List<IExpression> items = query.getItems();
			List<String> columns = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				IExpression item = items.get(i);
				columns.add(item instanceof AliasedExpression ? ((AliasedExpression) item).getAlias()
						: item instanceof FieldExpression ? ((FieldExpression) item).getName().getNamePlain()
						: "_" + (i + 1));
			}

			List<Object[]> rows = new ArrayList<>();
			List<Frame> rowFrames = new ArrayList<>();
			if (query.getGroupBy() != null || items.stream().anyMatch(this::hasAggregate)) {
				List<IExpression> groupBy = query.getGroupBy() == null ? Collections.emptyList() : query.getGroupBy();
				List<Object[]> keys = new ArrayList<>();
				List<List<Frame>> groups = new ArrayList<>();
				for (Frame frame : frames) {
					Object[] key = new Object[groupBy.size()];
					for (int i = 0; i < key.length; i++) {
						key[i] = eval(groupBy.get(i), frame, null);
					}
					int group = 0;
					while (group < keys.size() && !sameRow(keys.get(group), key)) {
						group++;
					}
					if (group == keys.size()) {
						keys.add(key);
						groups.add(new ArrayList<>());
					}
					groups.get(group).add(frame);
				}
				if (groupBy.isEmpty() && groups.isEmpty()) {
					groups.add(Collections.emptyList());
				}
				for (List<Frame> group : groups) {
					Frame first = group.isEmpty()
							? new Frame(source.bindings, new Object[source.bindings.size()][], null, null) : group.get(0);
					if (query.getHaving() == null || Boolean.TRUE.equals(eval(query.getHaving(), first, group))) {
						rows.add(project(items, first, group));
						rowFrames.add(first);
					}
				}
			} else {
				for (Frame frame : frames) {
					rows.add(project(items, frame, null));
					rowFrames.add(frame);
				}
			}

			if (query.isDistinct()) {
				for (int i = rows.size() - 1; i > 0; i--) {
					for (int j = 0; j < i; j++) {
						if (sameRow(rows.get(i), rows.get(j))) {
							rows.remove(i);
							rowFrames.remove(i);
							break;
						}
					}
				}
			}

			if (!query.getOrderBy().isEmpty()) {
				List<Object[]> sortKeys = new ArrayList<>();
				List<Integer> order = new ArrayList<>();
				for (int i = 0; i < rows.size(); i++) {
					Frame frame = rowFrames.get(i);
					Frame withOutput = new Frame(frame.bindings, frame.parts, columns, rows.get(i));
					Object[] key = new Object[query.getOrderBy().size()];
					for (int k = 0; k < key.length; k++) {
						key[k] = eval(query.getOrderBy().get(k), withOutput, null);
					}
					sortKeys.add(key);
					order.add(i);
				}
				order.sort((x, y) -> {
					for (int k = 0; k < sortKeys.get(x).length; k++) {
						int c = compareNullable(sortKeys.get(x)[k], sortKeys.get(y)[k]);
						if (c != 0) {
							return c;
						}
					}
					return 0;
				});
				List<Object[]> sorted = new ArrayList<>();
				for (int i : order) {
					sorted.add(rows.get(i));
				}
				rows = sorted;
			}

			if (query.getTop() != null) {
				int top = decimal(eval(query.getTop(), Frame.EMPTY, null)).intValueExact();
				if (rows.size() > top) {
					rows = new ArrayList<>(rows.subList(0, top));
				}
			}
			return new Result(columns, rows);
		}

		boolean hasAggregate(IQueryNode node) {
			if (node instanceof AggregateExpression) {
				return true;
			}
			if (node instanceof SubqueryExpression) {
				return false;
			}
			return node.children().stream().anyMatch(this::hasAggregate);
		}

		Object[] project(List<IExpression> items, Frame frame, List<Frame> group) {
			Object[] row = new Object[items.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = eval(items.get(i), frame, group);
			}
			return row;
		}

		Source from(List<IFromListItem> items) {
			Source result = null;
			for (IFromListItem item : items) {
				Source next = source(item);
				result = result == null ? next : join(result, next, JoinType.INNER, null);
			}
			if (result == null) {
				throw new IllegalArgumentException("The FROM list is empty");
			}
			return result;
		}

		Source source(IFromListItem item) {
			if (item instanceof NamedFromListItem) {
				NamedFromListItem named = (NamedFromListItem) item;
				Table table = table(named.getName());
				Source source = new Source(Collections.singletonList(binding(table, named.getAlias())));
				for (Object[] row : table.rows) {
					source.rows.add(new Object[][] {row});
				}
				return source;
			} else if (item instanceof QueryFromListItem) {
				QueryFromListItem subquery = (QueryFromListItem) item;
				Result result = select(subquery.getQuery());
				Map<String, Integer> columns = new HashMap<>();
				for (int i = result.columns.size() - 1; i >= 0; i--) {
					columns.put(result.columns.get(i), i);
				}
				Source source = new Source(Collections.singletonList(
						new Binding(subquery.getAlias().getNamePlain(), null, columns, null)));
				for (Object[] row : result.rows) {
					source.rows.add(new Object[][] {row});
				}
				return source;
			}
			JoinFromListItem join = (JoinFromListItem) item;
			return join(source(join.getLeft()), source(join.getRight()), join.getType(), join.getCondition());
		}

		Source join(Source left, Source right, JoinType type, IExpression condition) {
			List<Binding> bindings = new ArrayList<>(left.bindings);
			bindings.addAll(right.bindings);
			Source result = new Source(bindings);
			for (Object[][] leftParts : left.rows) {
				boolean matched = false;
				for (Object[][] rightParts : right.rows) {
					Object[][] parts = concat(leftParts, rightParts);
					if (holds(condition, new Frame(bindings, parts, null, null))) {
						result.rows.add(parts);
						matched = true;
					}
				}
				if (!matched && type == JoinType.LEFT) {
					result.rows.add(concat(leftParts, new Object[right.bindings.size()][]));
				}
			}
			return result;
		}

		Object[][] concat(Object[][] a, Object[][] b) {
			Object[][] parts = new Object[a.length + b.length][];
			System.arraycopy(a, 0, parts, 0, a.length);
			System.arraycopy(b, 0, parts, a.length, b.length);
			return parts;
		}

		List<Object> firstColumn(SelectStatement query) {
			List<Object> values = subqueries.get(query);
			if (values == null) {
				values = new ArrayList<>();
				for (Object[] row : select(query).rows) {
					values.add(row[0]);
				}
				subqueries.put(query, values);
			}
			return values;
		}

		Object eval(IExpression expression, Frame frame, List<Frame> group) {
			if (expression instanceof AliasedExpression) {
				return eval(((AliasedExpression) expression).getExpression(), frame, group);
			} else if (expression instanceof FieldExpression) {
				return frame.field((FieldExpression) expression);
			} else if (expression instanceof ConstantExpression) {
				return ((ConstantExpression) expression).getValue();
			} else if (expression instanceof NamedParameterExpression) {
				return parameters.getValue(((NamedParameterExpression) expression).getName());
			} else if (expression instanceof CompareExpression) {
				CompareExpression compare = (CompareExpression) expression;
				Object left = eval(compare.getLeft(), frame, group);
				Object right = eval(compare.getRight(), frame, group);
				if (left == null || right == null) {
					return false;
				}
				switch (compare.getOperator()) {
					case EQ:
						return same(left, right);
					case NOT_EQ:
						return !same(left, right);
					case LT:
						return compare(left, right) < 0;
					default:
						return compare(left, right) > 0;
				}
			} else if (expression instanceof LogicalMultiExpression) {
				LogicalMultiExpression logical = (LogicalMultiExpression) expression;
				boolean and = logical.getOperator() == LogicalOperator.AND;
				for (IExpression operand : logical.getOperands()) {
					if (Boolean.TRUE.equals(eval(operand, frame, group)) != and) {
						return !and;
					}
				}
				return and;
			} else if (expression instanceof NotExpression) {
				return !Boolean.TRUE.equals(eval(((NotExpression) expression).getOperand(), frame, group));
			} else if (expression instanceof IsNullExpression) {
				IsNullExpression isNull = (IsNullExpression) expression;
				return (eval(isNull.getOperand(), frame, group) == null) != isNull.isNegated();
			} else if (expression instanceof InExpression) {
				InExpression in = (InExpression) expression;
				Object value = eval(in.getValue(), frame, group);
				Collection<?> values = in.getValues() instanceof SubqueryExpression
						? firstColumn(((SubqueryExpression) in.getValues()).getQuery())
						: (Collection<?>) eval(in.getValues(), frame, group);
				for (Object candidate : values) {
					if (same(value, candidate)) {
						return true;
					}
				}
				return false;
			} else if (expression instanceof CaseExpression) {
				CaseExpression caseExpression = (CaseExpression) expression;
				for (int i = 0; i < caseExpression.getConditions().size(); i++) {
					if (Boolean.TRUE.equals(eval(caseExpression.getConditions().get(i), frame, group))) {
						return eval(caseExpression.getResults().get(i), frame, group);
					}
				}
				return caseExpression.getElseResult() == null ? null : eval(caseExpression.getElseResult(), frame, group);
			} else if (expression instanceof AggregateExpression) {
				return aggregate((AggregateExpression) expression, group);
			} else if (expression instanceof InstantAddDurationFunctionExpression) {
				InstantAddDurationFunctionExpression add = (InstantAddDurationFunctionExpression) expression;
				Instant instant = (Instant) eval(add.getInstant(), frame, group);
				Duration duration = (Duration) eval(add.getDuration(), frame, group);
				return instant == null || duration == null ? null : instant.plus(duration);
			}
			throw new IllegalArgumentException("Cannot evaluate " + expression.getClass().getSimpleName() + " here");
		}

		Object aggregate(AggregateExpression aggregate, List<Frame> group) {
			if (group == null) {
				throw new IllegalArgumentException("An aggregate needs a grouped query");
			}
			Object result = null;
			for (Frame frame : group) {
				Object value = eval(aggregate.getArgument(), frame, null);
				if (value == null) {
					continue;
				}
				if (aggregate.getFunction() == AggregateExpression.Function.SUM) {
					result = result == null ? decimal(value) : ((BigDecimal) result).add(decimal(value));
				} else if (result == null || compare(value, result) > 0) {
					result = value;
				}
			}
			return result;
		}
	}

	private static final class RowSet implements ITreeSqlRowSet {
		private final Result result;
		private boolean closed;

		RowSet(Result result) {
			this.result = result;
		}

		@Override
		public Iterator<ITreeSqlRow> iterator() {
			if (closed) {
				throw new IllegalStateException("The row set is closed");
			}
			List<ITreeSqlRow> rows = new ArrayList<>(result.rows.size());
			for (Object[] values : result.rows) {
				rows.add(new Row(result.columns, values));
			}
			return rows.iterator();
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	private static final class Row implements ITreeSqlRow {
		private final List<String> columns;
		private final Object[] values;

		Row(List<String> columns, Object[] values) {
			this.columns = columns;
			this.values = values;
		}

		@Override
		public Object get(String column) {
			int index = columns.indexOf(column);
			if (index < 0) {
				throw new IllegalArgumentException("No column " + column + " among " + columns);
			}
			return values[index];
		}

		private Object required(String column) {
			return required(get(column), column);
		}

		private Object required(int column) {
			return required(values[column], columns.get(column));
		}

		private static Object required(Object value, String column) {
			if (value == null) {
				throw new IllegalStateException("The column " + column + " is null");
			}
			return value;
		}

		@Override
		public boolean getBoolean(String column) {
			return (Boolean) required(column);
		}

		@Override
		public boolean getBoolean(int column) {
			return (Boolean) required(column);
		}

		@Override
		public ByteString getBytes(String column) {
			return (ByteString) required(column);
		}

		@Override
		public ByteString getBytesOrNull(String column) {
			return (ByteString) get(column);
		}

		@Override
		public String getString(String column) {
			return (String) required(column);
		}

		@Override
		public String getStringOrNull(String column) {
			return (String) get(column);
		}

		@Override
		public BigDecimal getNumber(String column) {
			return decimal(required(column));
		}

		@Override
		public Instant getInstant(String column) {
			return (Instant) required(column);
		}

		@Override
		public Instant getInstantOrNull(String column) {
			return (Instant) get(column);
		}

		@Override
		public UUID getUuid(String column) {
			return (UUID) required(column);
		}

		@Override
		public UUID getUuid(int column) {
			return (UUID) required(column);
		}
	}
}
