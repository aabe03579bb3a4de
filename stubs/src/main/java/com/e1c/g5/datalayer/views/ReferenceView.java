// Stand-in for the platform's data layer: an entity type's view; its reference field is not among its fields.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

public class ReferenceView extends TableView implements IReferenceView {

	private final IField referenceField;

	public ReferenceView(LongName name, IField referenceField) {
		super(name);
		this.referenceField = referenceField;
	}

	@Override
	public IField getReferenceField() {
		return referenceField;
	}
}
