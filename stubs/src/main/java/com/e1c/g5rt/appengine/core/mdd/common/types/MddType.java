// Stand-in for the platform's metadata types: a type declared by the application's metadata.
package com.e1c.g5rt.appengine.core.mdd.common.types;

import com.e1c.g5rt.types.QNames;

public interface MddType {

	QNames getQNames();
}
