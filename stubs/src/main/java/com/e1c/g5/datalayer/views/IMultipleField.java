// Stand-in for the platform's data layer: a field whose many values live in a storage view of their own.
package com.e1c.g5.datalayer.views;

public interface IMultipleField extends IField {

	/** The view the field belongs to. */
	ITableView getView();

	IMultipleFieldView getStorageView();
}
