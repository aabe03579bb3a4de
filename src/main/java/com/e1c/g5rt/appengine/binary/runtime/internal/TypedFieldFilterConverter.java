/*
 * Filter converter that, when an existing distinctView is migrated, drops rows belonging to binary
 * properties removed from the configuration. A property key pairs an entity view's
 * configurationObjectTypeId parameter with a binary field's propertyId parameter, and
 * collectPropertyKeys gathers these keys from a whole configuration model. The condition fires
 * only when some old key is absent from the new model. buildFilterExpression then excludes rows
 * whose objectTypeId and propertyId match a removed key. Both steps recompute the key sets by
 * walking every entity of both models.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.configuration.ParameterCollection;
import com.e1c.g5.datalayer.views.IField;
import com.e1c.g5.datalayer.views.IMultipleField;
import com.e1c.g5.datalayer.views.IMultipleFieldView;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.appengine.core.commons.di.ConverterQualifier;
import com.e1c.g5rt.appengine.core.entity.runtime.migration.MigrationUtils;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFilterG5Converter;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ConverterPredicates;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import java8.util.Objects;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

@ConverterQualifier
public class TypedFieldFilterConverter implements IFilterG5Converter {

    @Inject
    public TypedFieldFilterConverter() {

    }

    @Override
    public IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> getConvertCondition() {
        // The lambda casts the generic context and holder, then asks whether any key from the old
        // model is gone; keys that are only added in the new model do not trigger the filter.
        return CommonPredicates.and(
            CommonPredicates.not(MigrationUtils.<IViewComparisonContext, INewViewParametersHolder>isNewEntity()),
            CommonPredicates.eq(ConverterPredicates.viewName(),
                CommonPredicates.value(BinaryCommonConstants.distinctView.viewName())),
            (context, holder) -> hasRemovedKeys(
                ((IViewComparisonContext) context),
                ((INewViewParametersHolder) holder)
            ));
    }

    public IExpression buildFilterExpression(IFieldComparisonContext context,
            INewViewParametersHolder newViewParametersHolder) {
        // oldKeys is a fresh local set, so removeAll leaves old minus new without touching any
        // model. Example: old {(A,p1),(A,p2)} and new {(A,p1)} leave {(A,p2)}, giving
        // NOT((objectTypeId = A AND propertyId = p2)).
        Set<PropertyKey> oldKeys = collectPropertyKeys(context.getOldConfigurationModel());
        Set<PropertyKey> newKeys = collectPropertyKeys(context.getNewConfigurationModel());
        oldKeys.removeAll(newKeys);

        if (oldKeys.isEmpty()) {
            // With nothing removed the filter is the tautology 1 = 1, which keeps every row.
            return Expressions.eq(Expressions.constant(1), Expressions.constant(1));
        }

        // Despite its variable name this holder reads the objectTypeId column; both holders assume
        // the row source is an IFromListItemParametersHolder exposing these fields.
        IFromListItemFieldParametersHolder ownerTypeIdPh =
            ((IFromListItemParametersHolder) context.getRowSource()).getField(BinaryCommonConstants.objectTypeId);

        IFromListItemFieldParametersHolder idPh =
            ((IFromListItemParametersHolder) context.getRowSource()).getField(BinaryCommonConstants.propertyId);

        // keep only rows that do not belong to a removed property
        return Expressions.not(
            Expressions.or(StreamSupport.stream(oldKeys)
                .map(k -> Expressions.and(
                    Expressions.eq((IExpression) ownerTypeIdPh.getExpression(), Expressions.constant(k.objectTypeId)),
                    Expressions.eq((IExpression) idPh.getExpression(), Expressions.constant(k.propertyId))
                )).collect(Collectors.toList())
            )
        );
    }

    private static boolean hasRemovedKeys(IViewComparisonContext context,
                    INewViewParametersHolder newViewParametersHolder) {
        Set<PropertyKey> oldKeys = collectPropertyKeys(context.getOldConfigurationModel());
        Set<PropertyKey> newKeys = collectPropertyKeys(context.getNewConfigurationModel());
        // True when some old key is missing from the new set; an empty old set always yields
        // false.
        return !newKeys.containsAll(oldKeys);
    }

    /**
     * Only fields whose type domain includes BINARY, alone or among other types, are considered.
     * For a view of a multiple field, parameters come from the view owning that multiple field and
     * from the multiple field itself, so every binary field of such a view yields the same key.
     * Fields lacking either parameter add nothing, and duplicate keys collapse in the set.
     */
    private static Set<PropertyKey> collectPropertyKeys(ConfigurationMigrationModel model) {
        Set<PropertyKey> result = new HashSet<>();
        for (ITableView view : model.getEntitiesModel().getEntities()) {
            for (IField aField : view.getFields()) {
                if (!aField.getTypeDomain().getTypesSet().contains(BinaryTypes.BINARY)) {
                    continue;
                }
                ParameterCollection viewParams;
                ParameterCollection fieldParams;
                if (view instanceof IMultipleFieldView) {
                    IMultipleField multipleField = ((IMultipleFieldView) view).getOwningMultipleField();
                    viewParams = model.getParameters((ITableView) multipleField.getView());
                    fieldParams = model.getParameters((ITableView) multipleField.getView(), multipleField);
                } else {
                    viewParams = model.getParameters(view);
                    fieldParams = model.getParameters(view, aField);
                }
                // The casts assume configurationObjectTypeId holds a String and propertyId a UUID;
                // other value types fail with ClassCastException.
                if (viewParams.has("configurationObjectTypeId") && fieldParams.has("propertyId")) {
                    result.add(new PropertyKey((String) viewParams.getValue("configurationObjectTypeId"),
                                               (UUID) fieldParams.getValue("propertyId")));
                }

            }
        }
        return result;
    }

    @Override
    public Object createFilter(IAttributeComparisonContext context,
            INewEntityParametersHolder newEntityParametersHolder) {
        // Bridges the generic converter interface to the typed method by casting both arguments.
        return buildFilterExpression((IFieldComparisonContext) context,
                                     (INewViewParametersHolder) newEntityParametersHolder);
    }

    /**
     * Value key compared on both fields, so the set operations above match keys by content rather
     * than by identity.
     */
    private static final class PropertyKey {

        public final String objectTypeId;
        public final UUID propertyId;

        public PropertyKey(String objectTypeId, UUID propertyId) {
            this.objectTypeId = objectTypeId;
            this.propertyId = propertyId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(objectTypeId, propertyId);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof PropertyKey) {
                PropertyKey that = (PropertyKey) other;
                return objectTypeId.equals(that.objectTypeId) && propertyId.equals(that.propertyId);
            }
            // For anything that is not a PropertyKey, including null, Object's identity check is
            // false, so this returns false.
            return super.equals(other);
        }


    }

}
