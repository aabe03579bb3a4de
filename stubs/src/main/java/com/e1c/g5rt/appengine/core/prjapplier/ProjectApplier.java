// Stand-in for the platform's project applier: applies a project's entity types, then runs the after-apply handlers in their order.
package com.e1c.g5rt.appengine.core.prjapplier;

import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.appengine.core.mdd.common.prjdescr.IProjectInfoRtMetadata;
import com.e1c.g5rt.appengine.core.prjapplier.api.spi.IAfterApplyHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ProjectApplier {

	private final EntityRuntime entityRuntime;
	private final List<IAfterApplyHandler> handlers = new ArrayList<>();

	public ProjectApplier(EntityRuntime entityRuntime) {
		this.entityRuntime = entityRuntime;
	}

	public synchronized void addHandler(IAfterApplyHandler handler) {
		handlers.add(handler);
	}

	/** Handlers of one slot run in the order they were added; a handler's exception stops the run. */
	public synchronized void apply(IProjectInfoRtMetadata project) {
		entityRuntime.define(project.getEntityTypes());
		List<IAfterApplyHandler> ordered = new ArrayList<>(handlers);
		ordered.sort(Comparator.comparing(IAfterApplyHandler::order));
		for (IAfterApplyHandler handler : ordered)
			handler.handle(project);
	}
}
