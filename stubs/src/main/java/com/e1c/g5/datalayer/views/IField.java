// Stand-in for the platform's data layer: a field (column) of a view.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.TypeDomain;

public interface IField {

	ShortName getName();

	QNames getQNames();

	TypeDomain getTypeDomain();
}
