// Stand-in for the platform's event bus: delivers each published event to the listeners subscribed to its class, in subscription order, on the publishing thread.
package com.e1c.g5rt.appengine.core.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {

	private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

	public <E> void subscribe(Class<E> eventClass, EventListener<? super E> listener) {
		subscriptions.add(new Subscription<>(eventClass, listener));
	}

	/** A listener's exception reaches the publisher and stops the delivery. */
	public void publish(Object event) {
		for (Subscription<?> s : subscriptions)
			s.deliver(event);
	}

	private static final class Subscription<E> {

		private final Class<E> eventClass;
		private final EventListener<? super E> listener;

		Subscription(Class<E> eventClass, EventListener<? super E> listener) {
			this.eventClass = eventClass;
			this.listener = listener;
		}

		void deliver(Object event) {
			if (eventClass.isInstance(event))
				listener.onEvent(eventClass.cast(event));
		}
	}
}
