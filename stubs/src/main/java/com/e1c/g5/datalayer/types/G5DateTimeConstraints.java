// Stand-in for the platform's date and time limits of stored values.
package com.e1c.g5.datalayer.types;

import org.threeten.bp.Instant;

public final class G5DateTimeConstraints {
	public static final Instant MAX_G5_INSTANT = Instant.parse("9999-12-31T23:59:59.999Z");

	private G5DateTimeConstraints() {
	}
}
