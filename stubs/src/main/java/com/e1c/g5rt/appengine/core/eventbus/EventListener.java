// Stand-in for the platform's event bus: a listener of one event type (EventHandler and EventSubscriber are the same under other names).
package com.e1c.g5rt.appengine.core.eventbus;

public interface EventListener<E> {

	void onEvent(E event);
}
