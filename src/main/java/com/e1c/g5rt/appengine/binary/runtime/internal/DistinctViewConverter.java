/*
 * View converter that supplies the row source for migrating an existing distinctView.
 * buildRowSource inspects the old view's propertyId field. When its type domain allows UUID, the
 * old view is reused as is. Otherwise it builds a SELECT DISTINCT over the old view that keeps
 * ownerId, ownerTypeId and objectTypeId and puts a constant UUID in the propertyId column.
 * createRowSources is the framework entry point and only casts and delegates.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com._1c.dmf.comparator.contexts.IEntityComparisonContext;
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IPredicate;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.core.commons.di.ConverterQualifier;
import com.e1c.g5rt.appengine.core.entity.runtime.migration.MigrationUtils;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ConverterPredicates;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ParametersHolders;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldFieldParametersHolder;
import com.e1c.g5rt.types.base.UuidG5Type;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;

@ConverterQualifier
public class DistinctViewConverter implements IViewConverter {

    @Inject
    public DistinctViewConverter() {
    }

    @Override
    public IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> getConvertCondition() {
        // Applies only to views already present in the old model whose name equals distinctView's
        // view name; views new to this configuration are excluded.
        return CommonPredicates.and(
            CommonPredicates.not(MigrationUtils.<IViewComparisonContext, INewViewParametersHolder>isNewEntity()),
            CommonPredicates.eq(ConverterPredicates.viewName(),
                CommonPredicates.value(BinaryCommonConstants.distinctView.viewName())));
    }


    public Collection<IFromListItemParametersHolder> buildRowSource(IViewComparisonContext context,
                    INewViewParametersHolder newViewParametersHolder) {

        // Assumes the old view has a propertyId field whose holder is an
        // IOldFieldParametersHolder; the cast fails otherwise.
        IOldFieldParametersHolder idField = (IOldFieldParametersHolder) MigrationUtils
            .getOldView(context, newViewParametersHolder)
            .getField(BinaryCommonConstants.propertyId);

        // The test is on membership only: a type set of just String takes the query branch, while
        // one holding both UUID and String reuses the old view. In the query branch each column is
        // aliased to its plain constant name, so the new view sees the same column names. DISTINCT
        // merges rows that differ only in their old propertyId once it is replaced by the
        // constant.
        if (!idField.getTypeDomain().getTypesSet().contains(UuidG5Type.INSTANCE)) {
            // the old property id is not a UUID: substitute an empty UUID
            return Collections.singleton(ParametersHolders.fromQuery(
                        QueryConstruct.selectQuery(
                            SelectList.selectDistinct(
                                QueryConstruct.field(BinaryCommonConstants.ownerId).as(BinaryCommonConstants.ownerId.getNamePlain()),
                                QueryConstruct.field(BinaryCommonConstants.ownerTypeId).as(BinaryCommonConstants.ownerTypeId.getNamePlain()),
                                Expressions.constant(new UUID(0L, 0L)).as(BinaryCommonConstants.propertyId.getNamePlain()),
                                QueryConstruct.field(BinaryCommonConstants.objectTypeId).as(BinaryCommonConstants.objectTypeId.getNamePlain())
                            ),
                            QueryConstruct.from(BinaryCommonConstants.distinctView.viewName())
                        ),
                        newViewParametersHolder));
        } else {
            return Collections.singleton(ParametersHolders.fromView(MigrationUtils.getOldView(context, newViewParametersHolder)));
        }
    }

    @Override
    public Collection createRowSources(IEntityComparisonContext context, INewEntityParametersHolder newEntityParametersHolder) {
        // The raw Collection return matches the interface; a context or holder of another type
        // fails with ClassCastException.
        return buildRowSource((IViewComparisonContext) context, (INewViewParametersHolder) newEntityParametersHolder);
    }
}
