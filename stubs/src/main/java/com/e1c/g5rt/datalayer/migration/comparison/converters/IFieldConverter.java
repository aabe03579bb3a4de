// Stand-in for the data migration's field converter: the value expression of a new field.
package com.e1c.g5rt.datalayer.migration.comparison.converters;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.converters.ConverterPriority;
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewAttributeParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder;

/**
 * A converter implements one of the two forms of {@code getConvertExpression}; each form passes to
 * the other.
 */
public interface IFieldConverter {

	IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> getConvertCondition();

	ConverterPriority getPriority();

	/** The value of the new field for a row, given the expression of its old value. */
	default IExpression getConvertExpression(IFieldComparisonContext context, IExpression value,
			INewFieldParametersHolder holder) {
		return (IExpression) getConvertExpression((IAttributeComparisonContext) context, (Object) value,
				(INewAttributeParametersHolder) holder);
	}

	default Object getConvertExpression(IAttributeComparisonContext context, Object value,
			INewAttributeParametersHolder holder) {
		return getConvertExpression((IFieldComparisonContext) context, (IExpression) value,
				(INewFieldParametersHolder) holder);
	}
}
