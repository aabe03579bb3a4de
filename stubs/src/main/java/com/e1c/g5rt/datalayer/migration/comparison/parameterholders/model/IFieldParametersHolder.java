// Stand-in for the data migration's holder of a view field: its name and parameters within its view.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.IAttributeParametersHolder;
import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;
import com.e1c.g5.datalayer.misc.ShortName;

/**
 * A field of a view held by {@code V}, of a model {@code M}, compared in a context {@code C}.
 */
public interface IFieldParametersHolder<V extends IEntityParametersHolder, M, C> extends IAttributeParametersHolder {

	@Override
	ShortName getName();

	@Override
	V getOwner(IAttributeComparisonContext context);
}
