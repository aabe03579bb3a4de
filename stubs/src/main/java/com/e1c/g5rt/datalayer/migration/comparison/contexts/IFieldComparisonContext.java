// Stand-in for the data migration's context of a field comparison: a view comparison over one row source.
package com.e1c.g5rt.datalayer.migration.comparison.contexts;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;

public interface IFieldComparisonContext extends IViewComparisonContext, IAttributeComparisonContext {

	/** The row source whose rows fill the new view. */
	IEntityParametersHolder getRowSource();
}
