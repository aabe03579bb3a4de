// Stand-in for the data migration's holder of a row source (a view or a query) that fills a new view.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders;

import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.statements.IFromListItem;

public interface IFromListItemParametersHolder extends IEntityParametersHolder {

	/** The column of that name; null when the row source has none. */
	IFromListItemFieldParametersHolder getField(ShortName name);

	/** A new FROM list item that reads the row source. */
	IFromListItem getFromListItem();
}
