// Stand-in for the migration framework's pointer to a value reached from a holder.
package com._1c.dmf.comparator.parametersholders;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

/**
 * Points at a value of type {@code T} that a holder {@code H} may have in a context {@code C}.
 */
public interface IParameterPointer<H, M, C, T> {

	boolean has(C context, H holder);

	T get(C context, H holder);

	static <C, H extends IParametersHolder> IParameterPointer<?, ?, ?, ?> createParameterPointer(
			BiPredicate<C, H> has, BiFunction<C, H, ?> getter) {
		return new IParameterPointer<H, Object, C, Object>() {
			@Override
			public boolean has(C context, H holder) {
				return has.test(context, holder);
			}

			@Override
			public Object get(C context, H holder) {
				return getter.apply(context, holder);
			}
		};
	}
}
