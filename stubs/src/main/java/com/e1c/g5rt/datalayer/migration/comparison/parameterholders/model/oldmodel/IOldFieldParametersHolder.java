// Stand-in for the data migration's holder of a field of the old configuration.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel;

import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.IFieldParametersHolder;
import com.e1c.g5rt.types.TypeDomain;

public interface IOldFieldParametersHolder
		extends IFieldParametersHolder<IOldViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> {

	TypeDomain getTypeDomain();
}
