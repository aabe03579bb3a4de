// Stand-in for the platform's TreeSQL query tree helpers.
package com.e1c.g5.treesql.ast;

public final class IQueryNodeKt {
	private IQueryNodeKt() {
	}

	/** Seals the node and every node below it, and returns the node. */
	public static IQueryNode sealDeep(IQueryNode node) {
		node.seal();
		for (IQueryNode child : node.children()) {
			sealDeep(child);
		}
		return node;
	}
}
