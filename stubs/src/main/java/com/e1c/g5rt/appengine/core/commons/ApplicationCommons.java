// Stand-in for the platform's application commons: the clock the runtime reads time from.
package com.e1c.g5rt.appengine.core.commons;

import org.threeten.bp.Clock;

public final class ApplicationCommons {
	private volatile Clock clock;

	public ApplicationCommons(Clock clock) {
		this.clock = clock;
	}

	public Clock getClock() {
		return clock;
	}

	public void setClock(Clock clock) {
		this.clock = clock;
	}
}
