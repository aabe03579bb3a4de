// Stand-in for the platform's runtime metadata: one object of the metadata tree with its qualified name.
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

public final class RtMetadataItem {

	private final QualifiedName qualifiedName;
	private final Object metadata;

	public RtMetadataItem(QualifiedName qualifiedName, Object metadata) {
		this.qualifiedName = qualifiedName;
		this.metadata = metadata;
	}

	public QualifiedName getQualifiedName() {
		return qualifiedName;
	}

	public Object getMetadata() {
		return metadata;
	}
}
