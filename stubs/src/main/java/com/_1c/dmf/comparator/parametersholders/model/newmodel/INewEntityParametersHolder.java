// Stand-in for the migration framework's holder of an entity of the new model.
package com._1c.dmf.comparator.parametersholders.model.newmodel;

import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;

public interface INewEntityParametersHolder extends IEntityParametersHolder {
}
