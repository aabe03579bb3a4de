// Stand-in for the data migration's holder of a column of a row source.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders;

import com._1c.dmf.comparator.parametersholders.IAttributeParametersHolder;
import com.e1c.g5.treesql.ast.expressions.IExpression;

public interface IFromListItemFieldParametersHolder extends IAttributeParametersHolder {

	/** The column as an expression over a row of the row source. */
	IExpression getExpression();
}
