// Stand-in for the platform's readable array value.
package com.e1c.g5rt.types.collections.iface;

public interface IG5ReadableArray<T> extends Iterable<T> {
}
