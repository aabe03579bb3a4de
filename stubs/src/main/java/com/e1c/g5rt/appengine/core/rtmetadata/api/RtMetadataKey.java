// Stand-in for the platform's runtime metadata: names a kind of metadata object, or one object of that kind.
package com.e1c.g5rt.appengine.core.rtmetadata.api;

public class RtMetadataKey<T> {

	private final String kind;
	private final String name;

	public RtMetadataKey(String kind, String name) {
		this.kind = kind;
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	/** The object's name; null for a key naming the whole kind. */
	public String getName() {
		return name;
	}
}
