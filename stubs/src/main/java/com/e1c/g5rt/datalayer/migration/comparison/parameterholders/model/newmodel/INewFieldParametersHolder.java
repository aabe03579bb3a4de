// Stand-in for the data migration's holder of a field of the new configuration.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel;

import com._1c.dmf.comparator.parametersholders.model.newmodel.INewAttributeParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.IFieldParametersHolder;

public interface INewFieldParametersHolder
		extends IFieldParametersHolder<INewViewParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext>,
		INewAttributeParametersHolder {
}
