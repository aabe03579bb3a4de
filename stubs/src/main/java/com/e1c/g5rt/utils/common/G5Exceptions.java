// Stand-in for the platform's exception helpers.
package com.e1c.g5rt.utils.common;

public final class G5Exceptions {
	private G5Exceptions() {
	}

	/**
	 * Throws the exception as it is, checked or not, without declaring it.
	 */
	public static void throwAsUnchecked(Throwable exception) {
		G5Exceptions.<RuntimeException>sneaky(exception);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneaky(Throwable exception) throws T {
		throw (T) exception;
	}
}
