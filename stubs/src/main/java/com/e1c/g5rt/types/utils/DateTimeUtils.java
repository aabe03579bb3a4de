// Stand-in for the platform's date and time helpers: renders a duration as text.
package com.e1c.g5rt.types.utils;

import com.e1c.g5rt.utils.common.LangAlias;

import java.math.BigDecimal;

import org.threeten.bp.Duration;

public final class DateTimeUtils {
	private DateTimeUtils() {
	}

	/**
	 * For example 3723.5 seconds give "1 h 2 min 3.5 s"; zero gives "0 s".
	 */
	public static String getDurationLiteral(Duration duration, LangAlias lang) {
		StringBuilder text = new StringBuilder();
		long seconds = duration.getSeconds();
		if (seconds >= 3600)
			text.append(seconds / 3600).append(" h ");
		if (seconds >= 60)
			text.append(seconds % 3600 / 60).append(" min ");
		BigDecimal rest = BigDecimal.valueOf(seconds % 60).add(BigDecimal.valueOf(duration.getNano(), 9));
		text.append(rest.stripTrailingZeros().toPlainString()).append(" s");
		return text.toString();
	}
}
