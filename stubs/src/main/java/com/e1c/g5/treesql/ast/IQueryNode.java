// Stand-in for the platform's TreeSQL query tree: a node of a query.
package com.e1c.g5.treesql.ast;

import java.util.List;

public interface IQueryNode {

	/** The direct child nodes. */
	List<IQueryNode> children();

	/** A copy of this node over copies of its children; the copy is not sealed. */
	IQueryNode copy();

	/** Seals this node: a sealed node can no longer be changed. */
	void seal();
}
