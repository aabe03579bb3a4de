// Stand-in for the migration framework's holder of an attribute of the new model.
package com._1c.dmf.comparator.parametersholders.model.newmodel;

import com._1c.dmf.comparator.parametersholders.IAttributeParametersHolder;

public interface INewAttributeParametersHolder extends IAttributeParametersHolder {
}
