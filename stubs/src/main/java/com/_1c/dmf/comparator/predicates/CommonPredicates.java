// Stand-in for the migration framework's predicate combinators.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.contexts.IAttributeComparisonContext;
import com._1c.dmf.comparator.parametersholders.IAttributeParametersHolder;
import com._1c.dmf.comparator.parametersholders.IEntityParametersHolder;
import com._1c.dmf.comparator.parametersholders.IParameterPointer;

import java.util.List;
import java.util.Objects;

public final class CommonPredicates {

	private CommonPredicates() {
	}

	@SafeVarargs
	public static <H, M, C> IPredicate<H, M, C> and(IPredicate<? super H, ? super M, ? super C>... predicates) {
		List<IPredicate<? super H, ? super M, ? super C>> all = List.of(predicates);
		return (context, holder) -> {
			for (IPredicate<? super H, ? super M, ? super C> predicate : all) {
				if (!predicate.test(context, holder)) {
					return false;
				}
			}
			return true;
		};
	}

	public static <H, M, C> IPredicate<H, M, C> not(IPredicate<? super H, ? super M, ? super C> predicate) {
		return (context, holder) -> !predicate.test(context, holder);
	}

	/**
	 * Holds when both pointers reach a value for the holder and the values are equal.
	 */
	public static <H, M, C, T> IPredicate<H, M, C> eq(IParameterPointer<? super H, ? super M, ? super C, ? extends T> left,
			IParameterPointer<? super H, ? super M, ? super C, ? extends T> right) {
		return (context, holder) -> left.has(context, holder) && right.has(context, holder)
				&& Objects.equals(left.get(context, holder), right.get(context, holder));
	}

	public static <H, M, C, T> IParameterPointer<H, M, C, T> value(T value) {
		return new IParameterPointer<>() {
			@Override
			public boolean has(C context, H holder) {
				return true;
			}

			@Override
			public T get(C context, H holder) {
				return value;
			}
		};
	}

	public static <H, M, C> IPredicate<H, M, C> has(IParameterPointer<? super H, ? super M, ? super C, ?> pointer) {
		return pointer::has;
	}

	/**
	 * Holds when some item (attribute) of the entity holder satisfies the predicate.
	 */
	@SuppressWarnings("unchecked")
	public static <H extends IEntityParametersHolder, I, M, C> IPredicate<H, M, C> hasItem(
			IPredicate<I, ? super M, ? super C> predicate) {
		return (context, holder) -> holder.getItems().stream().anyMatch(item -> predicate.test(context, (I) item));
	}

	/**
	 * Tests the predicate on the entity holder that owns the attribute holder.
	 */
	@SuppressWarnings("unchecked")
	public static <H extends IAttributeParametersHolder, O, M, C extends IAttributeComparisonContext> IPredicate<H, M, C> owner(
			IPredicate<O, ? super M, ? super C> predicate) {
		return (context, holder) -> predicate.test(context, (O) holder.getOwner(context));
	}
}
