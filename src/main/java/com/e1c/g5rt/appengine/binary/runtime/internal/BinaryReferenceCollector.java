/*
 * Collects, for each row of an entity type's reference view, the blob ids held in its
 * binary-capable fields, keyed by entity reference. collectBinaryReferences walks the view's
 * fields and keeps only those whose type set contains a binary type. A multi-valued field gets its
 * own query over its storage view. A single field is added as a numbered column to one main query
 * over the reference view. Every query goes through readBlobReferences, which fills one shared
 * result map and relies on the aliases "reference" and "prop0", "prop1"… matching positions in the
 * attribute list it receives.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.SelectList.select;

import com.e1c.g5.datalayer.views.IField;
import com.e1c.g5.datalayer.views.IMultipleField;
import com.e1c.g5.datalayer.views.IMultipleFieldView;
import com.e1c.g5.datalayer.views.IReferenceView;
import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5rt.appengine.binary.runtime.BlobIndex;
import com.e1c.g5rt.appengine.binary.runtime.BlobReferences;
import com.e1c.g5rt.appengine.core.entity.common.EntityRef;
import com.e1c.g5rt.appengine.core.entity.common.EntityRefHolder;
import com.e1c.g5rt.appengine.core.entity.common.model.AttributeModel;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.IAttributeMetadata;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponent;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Собирает ссылки на двоичные данные из полей хранимых объектов.
 */
@RuntimeComponent
public class BinaryReferenceCollector {

	private final IViewProvider viewProvider;
	private final ITreeSqlExecutor executor;
	private final StorableDescriptor storableDescriptor;

	@Inject
	public BinaryReferenceCollector(
			IViewProvider viewProvider,
			ITreeSqlExecutor executor,
			StorableDescriptor storableDescriptor) {
		this.viewProvider = viewProvider;
		this.executor = executor;
		this.storableDescriptor = storableDescriptor;
	}

	/**
	 * Собрать для хранимой ссылки информацию о ссылках на бинарные данные.
	 */
	public Map<EntityRef, Set<BlobIndex.BlobRef>> collectBinaryReferences(EntityRefHolder entityRefHolder,
			RuntimeEntityMetadata entityMetadata) {

		// Shared by all queries of this call, so blobs found in the main query and in each
		// multi-valued field query merge under the same entity reference.
		Map<EntityRef, Set<BlobIndex.BlobRef>> result = new HashMap<>();
		List<AttributeModel> attributes = new ArrayList<>();
		// The reference column is added first, so the numbered prop columns follow it in select
		// order.
		List<IExpression> mainSelectListItems = new ArrayList<>();

		IReferenceView referenceView = viewProvider.getView(entityRefHolder.getEntityType().getViewName());

		// The "reference" alias is the key that readBlobReferences reads to learn which entity a
		// row belongs to.
		mainSelectListItems.add(field(referenceView.getReferenceField().getName()).as("reference"));

		for (IField field : referenceView.getFields()) {
			G5InterruptedException.throwOnThreadInterrupted();

			if (!BlobReferences.containsBinaryType(
					field.getTypeDomain().getTypesSet(), storableDescriptor)) {
				continue;
			}

			// Looked up before the branch, so blobs from either path are tagged with the same
			// attribute metadata.
			IAttributeMetadata attributeMetadata = entityMetadata.getProperty(field.getQNames().inDefault());
			if (field instanceof IMultipleField) {
				IMultipleFieldView multipleFieldView = ((IMultipleField) field).getStorageView();
				SelectStatement statement = selectQuery(
						select(field(multipleFieldView.getContainerField().getName()).as("reference"),
								field(multipleFieldView.getItemField().getName()).as("prop0")),
						from(multipleFieldView.getName())
				);
				// Each row pairs a container reference with one item value. The item's blob ids
				// are added under that container. The singleton list makes column prop0 map to
				// this one attribute.
				readBlobReferences(statement, Collections.singletonList(attributeMetadata), result);
			} else {
				// The alias uses attributes.size() before the add, so column propN always pairs
				// with attributes index N. For example, the third single binary field becomes
				// prop2 and lands at index 2.
				mainSelectListItems.add(field(field.getName()).as("prop" + attributes.size()));
				attributes.add(attributeMetadata);
			}
		}

		SelectStatement mainSelect = selectQuery(
				select(mainSelectListItems),
				from(referenceView.getName())
		);

		// This still runs when no single binary field was kept; the query then selects only
		// references and adds nothing to the map.
		readBlobReferences(mainSelect, attributes, result);
		return result;
	}

	private void readBlobReferences(SelectStatement statement, List<AttributeModel> attributes,
			Map<EntityRef, Set<BlobIndex.BlobRef>> dataMap) {
		G5InterruptedException.throwOnThreadInterrupted();
		// The try-with-resources closes the row set even when an interruption check throws inside
		// the loop.
		try (ITreeSqlRowSet rowSet = executor.executeQuery(statement, TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : rowSet) {
				G5InterruptedException.throwOnThreadInterrupted();
				EntityRef ref = (EntityRef) row.get("reference");
				// Left null until the first blob id is found, so rows with no blobs never create
				// an empty set in the map.
				Set<BlobIndex.BlobRef> refs = null;
				for (int i = 0; i < attributes.size(); i++) {
					AttributeModel attribute = attributes.get(i);
					for (BlobId blobId : BlobReferences.collectBlobIds(row.get("prop" + i))) {
						if (refs == null) {
							// computeIfAbsent reuses a set created by an earlier query for the
							// same reference instead of replacing it.
							refs = dataMap.computeIfAbsent(ref, r -> new HashSet<>());
						}
						// Because the set holds id–attribute pairs, the same blob in two
						// attributes is kept twice, while a repeat within one attribute is kept
						// once.
						refs.add(new BlobIndex.BlobRef(blobId, attribute));
					}
				}
			}
		}
	}
}
