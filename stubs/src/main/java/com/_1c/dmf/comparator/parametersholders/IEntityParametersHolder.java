// Stand-in for the migration framework's holder of an entity (view) with its items.
package com._1c.dmf.comparator.parametersholders;

import java.util.Collection;

public interface IEntityParametersHolder extends IParametersHolder {

	Collection<? extends IAttributeParametersHolder> getItems();
}
