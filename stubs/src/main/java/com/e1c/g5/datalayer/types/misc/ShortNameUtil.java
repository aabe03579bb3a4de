// Stand-in for the platform's helpers that make short names.
package com.e1c.g5.datalayer.types.misc;

import com.e1c.g5.datalayer.misc.ShortName;

public final class ShortNameUtil {
	private ShortNameUtil() {
	}

	/** The name of a system column, as written in English. */
	public static ShortName sysEnName(String name) {
		return ShortName.unqualified(name);
	}
}
