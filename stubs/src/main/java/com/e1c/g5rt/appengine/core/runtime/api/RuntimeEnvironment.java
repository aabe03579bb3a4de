// Stand-in for the platform's runtime environment: reports failures that are handled and not thrown.
package com.e1c.g5rt.appengine.core.runtime.api;

import org.slf4j.Logger;

public final class RuntimeEnvironment {
	public void logException(Throwable exception, Logger logger) {
		logger.error(String.valueOf(exception.getMessage()), exception);
	}
}
