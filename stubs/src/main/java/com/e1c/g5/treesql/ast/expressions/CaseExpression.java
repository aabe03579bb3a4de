// Stand-in for the platform's TreeSQL query tree: CASE WHEN ... THEN ... ELSE ... END.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.QueryNode;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;

import java.util.List;

public final class CaseExpression extends QueryNode implements IExpression {
	private final List<IExpression> conditions;
	private final List<IExpression> results;
	private final IExpression elseResult;

	/** The n-th result belongs to the n-th condition; the else result may be null. */
	public CaseExpression(List<IExpression> conditions, List<IExpression> results, IExpression elseResult) {
		if (conditions.size() != results.size()) {
			throw new IllegalArgumentException("Each WHEN needs one THEN");
		}
		this.conditions = conditions;
		this.results = results;
		this.elseResult = elseResult;
	}

	public List<IExpression> getConditions() {
		return conditions;
	}

	public List<IExpression> getResults() {
		return results;
	}

	public IExpression getElseResult() {
		return elseResult;
	}

	@Override
	public List<IQueryNode> children() {
		return nodes(conditions, results, elseResult);
	}

	@Override
	public IQueryNode copy() {
		return new CaseExpression(DeepCopyableKt.copyAll(conditions), DeepCopyableKt.copyAll(results),
				DeepCopyableKt.copyOf(elseResult));
	}
}
