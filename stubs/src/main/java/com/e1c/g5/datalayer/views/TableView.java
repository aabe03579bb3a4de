// Stand-in for the platform's data layer: a named view with its fields.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

import java.util.ArrayList;
import java.util.List;

public class TableView implements ITableView {

	private final LongName name;
	private final List<IField> fields = new ArrayList<>();

	public TableView(LongName name) {
		this.name = name;
	}

	public TableView addField(IField field) {
		fields.add(field);
		return this;
	}

	@Override
	public LongName getName() {
		return name;
	}

	@Override
	public List<IField> getFields() {
		return fields;
	}
}
