// Stand-in for the platform's entity runtime: keeps entities of the defined types in the database, writes and deletes them in transactions publishing their events, and answers views, types and metadata from the same definitions.
package com.e1c.g5rt.appengine.core.entity.runtime;

import static com.e1c.g5.treesql.dsl.Expressions.namedParameter;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.SelectList.select;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.core.entity.common.EntityObject;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.EntityRefHolder;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityType.Attribute;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangedEvent;
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityDeletedEvent;
import com.e1c.g5rt.appengine.core.eventbus.EventBus;
import com.e1c.g5rt.appengine.core.mdd.common.types.MddType;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.MddTypesProvider;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.QualifiedName;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataItem;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataKey;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.Transaction;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.types.collections.G5Array;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;
import com.e1c.g5rt.types.struct.G5Structure;
import com.e1c.g5rt.types.struct.StructLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EntityRuntime implements IViewProvider, MddTypesProvider, IRtMetadataProvider {

	private static final String REF_PARAM = "ref";

	private final InMemoryTreeSqlExecutor database;
	private final TransactionManager transactionManager;
	private final EventBus eventBus;
	private final Map<String, EntityType> types = new LinkedHashMap<>();
	private final Set<EntityType> withTables = new HashSet<>();

	public EntityRuntime(InMemoryTreeSqlExecutor database, TransactionManager transactionManager, EventBus eventBus) {
		this.database = database;
		this.transactionManager = transactionManager;
		this.eventBus = eventBus;
	}

	/**
	 * Makes these the defined types: a type left out no longer resolves (its tables stay), a type
	 * seen for the first time gets its tables.
	 */
	public synchronized void define(Collection<EntityType> entityTypes) {
		types.clear();
		for (EntityType type : entityTypes) {
			if (withTables.add(type)) {
				List<ShortName> columns = new ArrayList<>();
				columns.add(EntityType.REF);
				columns.add(EntityType.ID);
				for (Attribute a : type.properties()) {
					if (a.isMultiple())
						database.createTable(a.storageView(), columns(EntityType.REF, EntityType.ITEM));
					else
						columns.add(a.column());
				}
				database.createTable(type.getViewName(), columns);
			}
			types.put(type.getQNames().inDefault(), type);
		}
	}

	/** Stores the entity in place of its stored state and publishes EntityChangedEvent, in the current transaction or a new one. */
	public void write(EntityObject entity) {
		EntityType type = defined(entity.getReference().getHolder());
		try (Transaction transaction = transactionManager.beginTransaction()) {
			G5Structure oldState = readState(type, entity.getReference());
			deleteRows(type, entity.getReference());
			List<ShortName> columns = new ArrayList<>();
			List<Object> parameters = new ArrayList<>();
			columns.add(EntityType.REF);
			columns.add(EntityType.ID);
			parameters.addAll(List.of("p0", entity.getReference(), "p1", entity.getReference().getKeyString()));
			for (Attribute a : type.properties()) {
				Object value = entity.getValue(a);
				if (!a.isMultiple()) {
					parameters.add("p" + columns.size());
					columns.add(a.column());
					parameters.add(value);
				} else if (value != null) {
					for (Object item : (IG5ReadableArray<?>) value) {
						database.executeDml(insert(into(a.storageView()), columns(EntityType.REF, EntityType.ITEM),
								List.of(namedParameter(REF_PARAM), namedParameter("item"))),
								HostParameterContainer.of(REF_PARAM, entity.getReference(), "item", item));
					}
				}
			}
			List<IExpression> values = new ArrayList<>();
			for (int i = 0; i < columns.size(); i++)
				values.add(namedParameter("p" + i));
			database.executeDml(insert(into(type.getViewName()), columns, values), HostParameterContainer.of(parameters.toArray()));
			eventBus.publish(new EntityChangedEvent(entity, oldState));
			transaction.commit();
		}
	}

	/** Removes the stored entity and publishes EntityDeletedEvent, in the current transaction or a new one. */
	public void delete(EntityRef reference) {
		EntityType type = defined(reference.getHolder());
		try (Transaction transaction = transactionManager.beginTransaction()) {
			G5Structure state = readState(type, reference);
			if (state == null)
				throw new IllegalArgumentException("No entity " + reference);
			EntityObject entity = new EntityObject(reference);
			for (Attribute a : type.properties())
				entity.setValue(a, state.getFieldValue(a.getQNames()));
			deleteRows(type, reference);
			eventBus.publish(new EntityDeletedEvent(entity));
			transaction.commit();
		}
	}

	/** The stored attribute values by attribute names (a multiple attribute's items as an array); null when nothing is stored. */
	private G5Structure readState(EntityType type, EntityRef reference) {
		List<StructLayout.Field> fields = new ArrayList<>();
		List<IExpression> select = new ArrayList<>();
		select.add(field(EntityType.REF));
		for (Attribute a : type.properties()) {
			fields.add(new StructLayout.Field(a.getQNames(), a.getTypeSet()));
			if (!a.isMultiple())
				select.add(field(a.column()));
		}
		G5Structure state = new G5Structure(new StructLayout(fields));
		try (ITreeSqlRowSet rows = database.executeQuery(selectQuery(select(select), from(type.getViewName()), byRef()),
				HostParameterContainer.of(REF_PARAM, reference), TreeSqlExecuteOptions.NO_CURSOR)) {
			Iterator<ITreeSqlRow> it = rows.iterator();
			if (!it.hasNext())
				return null;
			ITreeSqlRow row = it.next();
			for (Attribute a : type.properties()) {
				if (!a.isMultiple())
					state.setFieldValue(a.getQNames(), row.get(a.column().getNamePlain()));
			}
		}
		for (Attribute a : type.properties()) {
			if (a.isMultiple()) {
				List<Object> items = new ArrayList<>();
				try (ITreeSqlRowSet rows = database.executeQuery(
						selectQuery(select(field(EntityType.ITEM)), from(a.storageView()), byRef()),
						HostParameterContainer.of(REF_PARAM, reference), TreeSqlExecuteOptions.NO_CURSOR)) {
					for (ITreeSqlRow row : rows)
						items.add(row.get(EntityType.ITEM.getNamePlain()));
				}
				state.setFieldValue(a.getQNames(), new G5Array<>(items));
			}
		}
		return state;
	}

	private void deleteRows(EntityType type, EntityRef reference) {
		HostParameterContainer parameters = HostParameterContainer.of(REF_PARAM, reference);
		database.executeDml(QueryConstruct.delete(from(type.getViewName()), byRef()), parameters);
		for (Attribute a : type.properties()) {
			if (a.isMultiple())
				database.executeDml(QueryConstruct.delete(from(a.storageView()), byRef()), parameters);
		}
	}

	private static IExpression byRef() {
		return where(field(EntityType.REF).eq(namedParameter(REF_PARAM)));
	}

	private synchronized EntityType defined(EntityRefHolder holder) {
		EntityType type = types.get(holder.getQNames().inDefault());
		if (type != holder)
			throw new IllegalArgumentException("The entity type " + holder.getQNames() + " is not defined");
		return type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <V extends ITableView> V getView(LongName name) {
		for (EntityType type : types.values()) {
			if (type.getViewName().equals(name))
				return (V) type.buildView();
		}
		return null;
	}

	@Override
	public synchronized MddType findType(String name) {
		return types.get(name);
	}

	@Override
	public synchronized MddType findByTypeId(String typeId) {
		for (EntityType type : types.values()) {
			if (type.getUniqueId().equals(typeId))
				return type;
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T getRtMetadata(RtMetadataKey<T> key) {
		return RuntimeEntityMetadata.MD_KEY.getKind().equals(key.getKind()) ? (T) types.get(key.getName()) : null;
	}

	@Override
	public synchronized Collection<RtMetadataItem> getChildObjects(RtMetadataKey<?> kind) {
		if (!RuntimeEntityMetadata.MD_KEY.getKind().equals(kind.getKind()))
			return Collections.emptyList();
		List<RtMetadataItem> items = new ArrayList<>();
		for (EntityType type : types.values())
			items.add(new RtMetadataItem(new QualifiedName(kind.getKind(), type.getQNames().inDefault()), type));
		return items;
	}
}
