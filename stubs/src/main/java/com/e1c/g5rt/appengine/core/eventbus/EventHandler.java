// Stand-in for the platform's event bus: EventListener under the name some callers use, its onEvent named handle.
package com.e1c.g5rt.appengine.core.eventbus;

public interface EventHandler<E> extends EventListener<E> {

	void handle(E event);

	@Override
	default void onEvent(E event) {
		handle(event);
	}
}
