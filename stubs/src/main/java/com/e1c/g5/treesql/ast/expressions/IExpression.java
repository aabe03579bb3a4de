// Stand-in for the platform's TreeSQL query tree: an expression, with the builder calls made on it.
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

public interface IExpression extends IQueryNode {

	default CompareExpression eq(IExpression other) {
		return new CompareExpression(CompareOperator.EQ, this, other, false);
	}

	default CompareExpression notEq(IExpression other) {
		return new CompareExpression(CompareOperator.NOT_EQ, this, other, false);
	}

	default CompareExpression lt(IExpression other) {
		return new CompareExpression(CompareOperator.LT, this, other, false);
	}

	default CompareExpression gt(IExpression other) {
		return new CompareExpression(CompareOperator.GT, this, other, false);
	}

	/** Membership in a collection the expression gives (such as a parameter). */
	default InExpression in(IExpression values) {
		return new InExpression(this, values);
	}

	/** Membership in the first column of a query. */
	default InExpression in(SelectStatement query) {
		return new InExpression(this, new SubqueryExpression(query));
	}

	default IsNullExpression isNull() {
		return new IsNullExpression(this, false);
	}

	default IsNullExpression isNotNull() {
		return new IsNullExpression(this, true);
	}

	default AliasedExpression as(String alias) {
		return new AliasedExpression(this, alias);
	}
}
