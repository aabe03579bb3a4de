// Stand-in for the data migration's holder of a view of the old configuration.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel;

import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;
import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;

public interface IOldViewParametersHolder extends IEntityParametersHolder {

	@Override
	LongName getName();

	/** The field of that name; null when the view has none. */
	IOldFieldParametersHolder getField(ShortName name);
}
