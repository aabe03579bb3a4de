// Stand-in for the platform's data layer: a view stored as a table.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

import java.util.List;

public interface ITableView {

	LongName getName();

	List<? extends IField> getFields();
}
