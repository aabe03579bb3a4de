/*
 * Migration field converter that rewrites the stored blob generation of existing rows in the
 * generation view. The framework evaluates getConvertCondition against a new field and, when it
 * matches, calls getConvertExpression, which only casts its arguments and delegates to
 * buildGenerationExpression. The resulting CASE expression reads the generation and
 * validGenerationField columns of the current row. generationPointer supplies the field name used
 * by both the field-level check and the old-entity check of the condition.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.converters.ConverterPriority;
import com._1c.dmf.comparator.parametersholders.IParameterPointer;
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewAttributeParametersHolder;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IPredicate;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.core.commons.di.ConverterQualifier;
import com.e1c.g5rt.appengine.core.entity.runtime.migration.MigrationUtils;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ConverterPredicates;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.NamedG5ParameterPointer;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.IFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder;

import javax.inject.Inject;

@ConverterQualifier
public class BlobGenerationFieldConverter implements IFieldConverter {

    @Inject
    public BlobGenerationFieldConverter() {
    }

    @Override
    public IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> getConvertCondition() {
        // All three parts must hold. The field is named generation and already exists in the old
        // model. Its owning view is the generation view, and that view's old entity has no
        // validGeneration parameter but does contain an item named validGenerationField. So the
        // conversion applies only while the old schema has that column and lacks the parameter.
        return CommonPredicates.and(
            CommonPredicates.eq(generationPointer(), CommonPredicates.value(BinaryCommonConstants.generation)),
            MigrationUtils.isExistingField(),
            CommonPredicates.owner(
                CommonPredicates.and(
                    CommonPredicates.eq(ConverterPredicates.viewName(),
                        CommonPredicates.value(BinaryCommonConstants.generationView.viewName())),
                    MigrationUtils.matchOldEntity(CommonPredicates.and(
                        CommonPredicates.not(CommonPredicates.has((IParameterPointer) NamedG5ParameterPointer.param("validGeneration"))),
                        CommonPredicates.hasItem(CommonPredicates.eq(generationPointer(),
                            CommonPredicates.value(BinaryCommonConstants.validGenerationField)))
                    ))
                )
            )
        );
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    /**
     * The three arguments are not used, so the result depends only on the current row. Example: a
     * row whose generation equals TRANSIENT's id and whose validGenerationField is null gets
     * PERSISTENT's id. A TRANSIENT row with a non-null valid generation, or any row with another
     * generation, keeps its value through the ELSE branch.
     */
    public IExpression buildGenerationExpression(IFieldComparisonContext context,
                    IExpression existedGeneration, INewFieldParametersHolder newFieldParametersHolder) {
        // transient blobs without a valid generation become persistent
        return Expressions.caseExpr(
            Expressions.elseExpr(QueryConstruct.field(BinaryCommonConstants.generation)),
            Expressions.when(Expressions.and(
                QueryConstruct.field(BinaryCommonConstants.generation).eq(
                    Expressions.constant(BlobGeneration.TRANSIENT.id())),
                QueryConstruct.field(BinaryCommonConstants.validGenerationField).isNull()
            )).then(Expressions.constant(BlobGeneration.PERSISTENT.id())));
    }

    /**
     * The pointer's applicability test accepts every context and holder, and its value is the
     * holder's name cast to ShortName, so comparisons against the BinaryCommonConstants values are
     * by name. The unchecked cast only narrows the generic type of the pointer returned by
     * createParameterPointer.
     */
    private <T extends IFieldParametersHolder<?,?,?>> IParameterPointer<T, ConfigurationMigrationModel,
        IViewComparisonContext, ShortName> generationPointer() {
        //noinspection unchecked
        return (IParameterPointer<T, ConfigurationMigrationModel,
            IViewComparisonContext, ShortName>) IParameterPointer.createParameterPointer(
            (ctx, ph) -> true,
            (ctx, ph) -> (ShortName) ph.getName()
        );
    }

    @Override
    public Object getConvertExpression(
                    IAttributeComparisonContext context,
                    Object oldExpression,
                    INewAttributeParametersHolder newAttributeParameterHolder) {
        // Bridges the generic converter interface to the typed method; a context or holder of
        // another type fails here with ClassCastException.
        return buildGenerationExpression((IFieldComparisonContext) context,
                                         (IExpression) oldExpression,
                                         (INewFieldParametersHolder) newAttributeParameterHolder);
    }
}
