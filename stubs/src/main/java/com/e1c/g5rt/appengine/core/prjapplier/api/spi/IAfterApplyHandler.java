// Stand-in for the platform's project applier: a step run after a project is applied, in the slot its order names.
package com.e1c.g5rt.appengine.core.prjapplier.api.spi;

import com.e1c.g5rt.appengine.core.mdd.common.prjdescr.IProjectInfoRtMetadata;

public interface IAfterApplyHandler {

	HandlerOrder order();

	void handle(IProjectInfoRtMetadata newManifestMetadata);

	enum HandlerOrder {
		FIRST,
		SECOND,
		THIRD
	}
}
