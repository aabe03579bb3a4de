// Stand-in for the platform's unchecked signal that the current thread was interrupted.
package com.e1c.g5rt.exceptions.common;

public class G5InterruptedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public G5InterruptedException() {
		super("Interrupted");
	}

	public G5InterruptedException(Throwable cause) {
		super("Interrupted", cause);
	}

	/**
	 * Throws when the current thread's interrupt flag is set; the flag stays set.
	 */
	public static void throwOnThreadInterrupted() {
		if (Thread.currentThread().isInterrupted())
			throw new G5InterruptedException();
	}

	/**
	 * Throws when the exception, or one of its causes, reports an interruption.
	 */
	public static void throwOnInterrupted(Throwable exception) {
		for (Throwable e = exception; e != null; e = e.getCause()) {
			if (e instanceof G5InterruptedException)
				throw (G5InterruptedException) e;
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				throw new G5InterruptedException(e);
			}
		}
	}
}
