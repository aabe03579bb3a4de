// Stand-in for the platform's migration helpers: conditions on the views and fields being migrated.
package com.e1c.g5rt.appengine.core.entity.runtime.migration;

import com._1c.dmf.comparator.predicates.IPredicate;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldViewParametersHolder;

public final class MigrationUtils {

	/** Holds when the migration keeps the data as it is. */
	public static <H, M, C extends IViewComparisonContext> IPredicate<H, M, C> skipConversionCondition() {
		return (context, holder) -> context.isSkipConversion();
	}

	/** Holds for a view that the old configuration lacks. */
	public static <C extends IViewComparisonContext, H extends INewViewParametersHolder>
			IPredicate<H, ConfigurationMigrationModel, C> isNewEntity() {
		return (context, holder) -> context.getOldView(holder) == null;
	}

	/** Holds for a field whose view the old configuration has, with a field of the same name. */
	public static <H extends INewFieldParametersHolder, M, C extends IFieldComparisonContext> IPredicate<H, M, C> isExistingField() {
		return (context, holder) -> {
			IOldViewParametersHolder old = context.getOldView((INewViewParametersHolder) holder.getOwner(context));
			return old != null && old.getField((ShortName) holder.getName()) != null;
		};
	}

	/** Tests the predicate on the old configuration's view of the new view's name; false when there is none. */
	public static <H extends INewViewParametersHolder, M, C extends IViewComparisonContext> IPredicate<H, M, C> matchOldEntity(
			IPredicate<? super IOldViewParametersHolder, ? super M, ? super C> predicate) {
		return (context, holder) -> {
			IOldViewParametersHolder old = context.getOldView(holder);
			return old != null && predicate.test(context, old);
		};
	}

	/** The old configuration's view of the new view's name, or null. */
	public static IOldViewParametersHolder getOldView(IViewComparisonContext context, INewViewParametersHolder view) {
		return context.getOldView(view);
	}

	private MigrationUtils() {
	}
}
