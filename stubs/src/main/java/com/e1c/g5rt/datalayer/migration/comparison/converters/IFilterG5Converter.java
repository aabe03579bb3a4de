// Stand-in for the data migration's filter converter: a condition on the rows of a row source.
package com.e1c.g5rt.datalayer.migration.comparison.converters;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;

public interface IFilterG5Converter {

	IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> getConvertCondition();

	/** The condition (an expression) that the rows kept from the context's row source meet. */
	Object createFilter(IAttributeComparisonContext context, INewEntityParametersHolder holder);
}
