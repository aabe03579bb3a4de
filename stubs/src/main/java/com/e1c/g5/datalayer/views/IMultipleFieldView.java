// Stand-in for the platform's data layer: the storage view of a multiple field, one row per item.
package com.e1c.g5.datalayer.views;

public interface IMultipleFieldView extends ITableView {

	/** The field referring to the row of the owning view. */
	IField getContainerField();

	IField getItemField();

	IMultipleField getOwningMultipleField();
}
