// Stand-in for the platform's runtime metadata: a dotted name such as Kind.Name.
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

import java.util.Arrays;
import java.util.List;

public final class QualifiedName {

	private final List<String> segments;

	public QualifiedName(String... segments) {
		this.segments = Arrays.asList(segments);
	}

	public String getLastSegment() {
		return segments.get(segments.size() - 1);
	}
}
