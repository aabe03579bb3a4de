// Stand-in for the data migration's holder of a view of the new configuration.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel;

import com._1c.dmf.comparator.parametersholders.model.newmodel.INewEntityParametersHolder;
import com.e1c.g5.datalayer.misc.LongName;

public interface INewViewParametersHolder extends INewEntityParametersHolder {

	@Override
	LongName getName();
}
