// Stand-in for the platform's TreeSQL query tree: the common part of all nodes.
package com.e1c.g5.treesql.ast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class QueryNode implements IQueryNode {
	private boolean sealed;

	@Override
	public void seal() {
		sealed = true;
	}

	protected void checkNotSealed() {
		if (sealed) {
			throw new IllegalStateException("A sealed query node cannot be changed");
		}
	}

	/** Collects the given nodes and the nodes of the given collections, skipping nulls. */
	protected static List<IQueryNode> nodes(Object... items) {
		List<IQueryNode> result = new ArrayList<>();
		for (Object item : items) {
			if (item instanceof IQueryNode) {
				result.add((IQueryNode) item);
			} else if (item instanceof Collection) {
				for (Object element : (Collection<?>) item) {
					result.add((IQueryNode) element);
				}
			}
		}
		return result;
	}
}
