// Stand-in for the data migration's pointer to a named parameter of a holder.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders;

import com._1c.dmf.comparator.parametersholders.IParameterPointer;
import com._1c.dmf.comparator.parametersholders.IParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;

public final class NamedG5ParameterPointer<H extends IParametersHolder, C>
		implements IParameterPointer<H, ConfigurationMigrationModel, C, Object> {

	private final String name;

	private NamedG5ParameterPointer(String name) {
		this.name = name;
	}

	public static <H extends IParametersHolder, C> NamedG5ParameterPointer<H, C> param(String name) {
		return new NamedG5ParameterPointer<>(name);
	}

	@Override
	public boolean has(C context, H holder) {
		return holder.getParameters().has(name);
	}

	@Override
	public Object get(C context, H holder) {
		return holder.getParameters().getValue(name);
	}
}
