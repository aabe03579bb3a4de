// Stand-in for the migration framework's comparison predicate: a condition on a parameters holder in a comparison context.
package com._1c.dmf.comparator.predicates;

/**
 * A condition on a holder {@code H} of a model {@code M}, tested in a context {@code C}.
 */
@FunctionalInterface
public interface IPredicate<H, M, C> {

	boolean test(C context, H holder);
}
