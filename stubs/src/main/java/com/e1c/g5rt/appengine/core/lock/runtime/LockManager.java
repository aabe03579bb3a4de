// Stand-in for the platform's lock manager: reentrant exclusive locks per (table, key, value).
package com.e1c.g5rt.appengine.core.lock.runtime;

import com.e1c.g5rt.appengine.core.lock.espi.LockMode;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lock belongs to the calling thread, or to an owner key when taken through
 * {@link #acquire(String, LockRequest, LockMode)}. Its owner may take it again; it is freed when
 * every handle taken on it is closed. All items of one request are taken together or not at all,
 * waiting while another owner holds any of them.
 */
public final class LockManager {
	private final Map<LockRequest.Item, Holder> held = new HashMap<>();

	public LockHandle lock(String table, String key, Object value, LockMode mode) {
		return take(Thread.currentThread(), LockRequest.of(table, key, value), mode);
	}

	public LockHandle lock(LockRequest request, LockMode mode) {
		return take(Thread.currentThread(), request, mode);
	}

	public LockHandle acquire(String ownerKey, LockRequest request, LockMode mode) {
		return take("owner:" + ownerKey, request, mode);
	}

	private synchronized LockHandle take(Object owner, LockRequest request, LockMode mode) {
		Objects.requireNonNull(mode);
		List<LockRequest.Item> items = request.items();
		while (!free(owner, items)) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new G5InterruptedException(e);
			}
		}
		for (LockRequest.Item item : items)
			held.computeIfAbsent(item, i -> new Holder(owner)).count++;
		AtomicBoolean closed = new AtomicBoolean();
		return () -> {
			if (closed.compareAndSet(false, true))
				release(items);
		};
	}

	private boolean free(Object owner, List<LockRequest.Item> items) {
		for (LockRequest.Item item : items) {
			Holder holder = held.get(item);
			if (holder != null && !holder.owner.equals(owner))
				return false;
		}
		return true;
	}

	private synchronized void release(List<LockRequest.Item> items) {
		for (LockRequest.Item item : items) {
			Holder holder = held.get(item);
			if (--holder.count == 0)
				held.remove(item);
		}
		notifyAll();
	}

	private static final class Holder {
		final Object owner;
		int count;

		Holder(Object owner) {
			this.owner = owner;
		}
	}
}
