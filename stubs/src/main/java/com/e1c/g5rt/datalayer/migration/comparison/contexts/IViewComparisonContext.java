// Stand-in for the data migration's context of a view comparison: both configuration models and the old views.
package com.e1c.g5rt.datalayer.migration.comparison.contexts;

import com._1c.dmf.comparator.contexts.IEntityComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldViewParametersHolder;

public interface IViewComparisonContext extends IEntityComparisonContext {

	ConfigurationMigrationModel getOldConfigurationModel();

	ConfigurationMigrationModel getNewConfigurationModel();

	/** The view of the old model with the new view's name; null when the view is new. */
	IOldViewParametersHolder getOldView(INewViewParametersHolder view);

	/** Whether this migration keeps the data as it is, without conversion. */
	boolean isSkipConversion();
}
