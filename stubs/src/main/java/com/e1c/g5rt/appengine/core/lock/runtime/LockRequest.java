// Stand-in for the platform's lock request: the (table, key, value) items taken together.
package com.e1c.g5rt.appengine.core.lock.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class LockRequest {
	private final List<Item> items;

	private LockRequest(List<Item> items) {
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	List<Item> items() {
		return items;
	}

	static LockRequest of(String table, String key, Object value) {
		return new LockRequest(Collections.singletonList(new Item(table, key, value)));
	}

	public static class Builder {
		private final List<Item> items = new ArrayList<>();

		public Builder add(String table, String key, Object value) {
			items.add(new Item(table, key, value));
			return this;
		}

		public LockRequest build() {
			return new LockRequest(items);
		}
	}

	static final class Item {
		private final String table;
		private final String key;
		private final Object value;

		Item(String table, String key, Object value) {
			this.table = Objects.requireNonNull(table);
			this.key = Objects.requireNonNull(key);
			this.value = Objects.requireNonNull(value);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Item))
				return false;
			Item that = (Item) o;
			return table.equals(that.table) && key.equals(that.key) && value.equals(that.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(table, key, value);
		}
	}
}
