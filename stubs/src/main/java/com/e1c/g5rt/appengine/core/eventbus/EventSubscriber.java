// Stand-in for the platform's event bus: EventListener under the name some callers use.
package com.e1c.g5rt.appengine.core.eventbus;

public interface EventSubscriber<E> extends EventListener<E> {
}
