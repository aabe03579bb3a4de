// Stand-in for the platform's TreeSQL deep copy of query nodes.
package com.e1c.g5.treesql.ast.misc;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.IQueryNodeKt;

import java.util.ArrayList;
import java.util.List;

public final class DeepCopyableKt {
	private DeepCopyableKt() {
	}

	/** A copy of the whole tree below the node, sealed when {@code seal} is set. */
	public static <T extends IQueryNode> T deepCopy(T node, boolean seal) {
		T copy = copyOf(node);
		if (seal) {
			IQueryNodeKt.sealDeep(copy);
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	public static <T extends IQueryNode> T copyOf(T node) {
		return node == null ? null : (T) node.copy();
	}

	public static <T extends IQueryNode> List<T> copyAll(List<T> nodes) {
		if (nodes == null) {
			return null;
		}
		List<T> result = new ArrayList<>(nodes.size());
		for (T node : nodes) {
			result.add(copyOf(node));
		}
		return result;
	}
}
