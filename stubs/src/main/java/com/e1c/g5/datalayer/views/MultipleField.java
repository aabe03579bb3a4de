// Stand-in for the platform's data layer: a multiple field of a view and its storage view.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.TypeDomain;

public class MultipleField extends Field implements IMultipleField {

	private final ITableView view;
	private final StorageView storageView;

	/** The storage view gets the given name and two fields, the container and the item. */
	public MultipleField(ITableView view, ShortName name, QNames names, TypeDomain typeDomain,
			LongName storageViewName, IField containerField, IField itemField) {
		super(name, names, typeDomain);
		this.view = view;
		this.storageView = new StorageView(storageViewName, containerField, itemField);
	}

	@Override
	public ITableView getView() {
		return view;
	}

	@Override
	public IMultipleFieldView getStorageView() {
		return storageView;
	}

	private final class StorageView extends TableView implements IMultipleFieldView {

		private final IField containerField;
		private final IField itemField;

		StorageView(LongName name, IField containerField, IField itemField) {
			super(name);
			this.containerField = containerField;
			this.itemField = itemField;
			addField(containerField);
			addField(itemField);
		}

		@Override
		public IField getContainerField() {
			return containerField;
		}

		@Override
		public IField getItemField() {
			return itemField;
		}

		@Override
		public IMultipleField getOwningMultipleField() {
			return MultipleField.this;
		}
	}
}
