// Stand-in for the platform's data layer: the view of an entity type, one row per entity.
package com.e1c.g5.datalayer.views;

public interface IReferenceView extends ITableView {

	/** The field holding each row's entity reference. */
	IField getReferenceField();
}
