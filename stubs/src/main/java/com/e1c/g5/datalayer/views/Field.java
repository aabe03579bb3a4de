// Stand-in for the platform's data layer: a plain field of a view.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.TypeDomain;

public class Field implements IField {

	private final ShortName name;
	private final QNames names;
	private final TypeDomain typeDomain;

	public Field(ShortName name, QNames names, TypeDomain typeDomain) {
		this.name = name;
		this.names = names;
		this.typeDomain = typeDomain;
	}

	@Override
	public ShortName getName() {
		return name;
	}

	@Override
	public QNames getQNames() {
		return names;
	}

	@Override
	public TypeDomain getTypeDomain() {
		return typeDomain;
	}
}
