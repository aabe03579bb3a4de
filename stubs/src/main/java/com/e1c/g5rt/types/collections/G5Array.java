// Stand-in for the platform's array value: an ordered list of items, equal by its items.
package com.e1c.g5rt.types.collections;

import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class G5Array<T> implements IG5ReadableArray<T> {

	private final List<T> items;

	public G5Array(Collection<? extends T> items) {
		this.items = new ArrayList<>(items);
	}

	@SafeVarargs
	public static <T> G5Array<T> of(T... items) {
		return new G5Array<>(Arrays.asList(items));
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5Array && items.equals(((G5Array<?>) o).items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
