// Stand-in for the migration framework's holder of an attribute (field) of an entity.
package com._1c.dmf.comparator.parametersholders;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;

public interface IAttributeParametersHolder extends IParametersHolder {

	IEntityParametersHolder getOwner(IAttributeComparisonContext context);
}
