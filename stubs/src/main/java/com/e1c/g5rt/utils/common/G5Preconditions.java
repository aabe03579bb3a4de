// Stand-in for the platform's argument checks.
package com.e1c.g5rt.utils.common;

public final class G5Preconditions {
	private G5Preconditions() {
	}

	public static <T> T checkArgumentNotNull(T value) {
		if (value == null)
			throw new IllegalArgumentException("Argument should not be null.");
		return value;
	}

	public static <T> T checkArgumentNotNull(T value, String message) {
		if (value == null)
			throw new IllegalArgumentException(message);
		return value;
	}

	public static String checkIsNotNullOrEmpty(String value, String message) {
		if (G5Strings.isNullOrEmpty(value))
			throw new IllegalArgumentException(message);
		return value;
	}
}
