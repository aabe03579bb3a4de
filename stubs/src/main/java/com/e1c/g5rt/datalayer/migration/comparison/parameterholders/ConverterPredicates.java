// Stand-in for the data migration's pointers used in converter conditions.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders;

import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;
import com._1c.dmf.comparator.parametersholders.IParameterPointer;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;

public final class ConverterPredicates {

	private ConverterPredicates() {
	}

	/** Points at the name of a view holder. */
	public static <H extends IEntityParametersHolder, C> IParameterPointer<H, ConfigurationMigrationModel, C, Object> viewName() {
		return new IParameterPointer<>() {
			@Override
			public boolean has(C context, H holder) {
				return true;
			}

			@Override
			public Object get(C context, H holder) {
				return holder.getName();
			}
		};
	}
}
