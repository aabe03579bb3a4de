// Stand-in for the platform's data layer: finds views by name.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

public interface IViewProvider {

	/** The view of that name, as the kind of view the caller expects; null when there is none. */
	<V extends ITableView> V getView(LongName name);
}
