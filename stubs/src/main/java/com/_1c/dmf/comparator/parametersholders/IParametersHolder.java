// Stand-in for the migration framework's holder of a model element's name and parameters.
package com._1c.dmf.comparator.parametersholders;

import com._1c.dmf.model.configuration.ParameterCollection;

public interface IParametersHolder {

	Object getName();

	ParameterCollection getParameters();
}
