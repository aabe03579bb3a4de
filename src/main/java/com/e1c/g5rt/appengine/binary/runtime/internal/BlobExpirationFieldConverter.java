/*
 * Migration converter that recomputes the expiration-time column of the blob table.
 * getConvertCondition selects only that field of that view, and only when the shared migration
 * skip condition does not hold. getConvertExpression then yields a CASE expression: NULL for rows
 * whose PERSISTENT column holds the persistent generation id, otherwise the row's TIMESTAMP plus
 * the default binary commit timeout. The incoming value argument is not used, so the new value
 * depends only on other columns of the same row.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;

import com._1c.dmf.comparator.converters.ConverterPriority;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IPredicate;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.runtime.core.binary.espi.BinaryEnvironment;
import com.e1c.g5.treesql.ast.IQueryNodeKt;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.misc.DeepCopyableKt;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.lang.functions.datetime.InstantAddDurationFunctionExpression;
import com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants;
import com.e1c.g5rt.appengine.core.commons.di.ConverterQualifier;
import com.e1c.g5rt.appengine.core.entity.runtime.migration.MigrationUtils;
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter;
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder;
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder;

import javax.inject.Inject;

import org.threeten.bp.Duration;

/**
 * Converter for a field of table {@link com.e1c.g5rt.appengine.binary.common.BinaryCommonConstants#BLOB_TABLE}.
 * <p>
 * {@code
 * CASE WHEN PERSISTENT = persistent generation id THEN NULL ELSE TIMESTAMP + default duration END
 * }
 */
@ConverterQualifier
public class BlobExpirationFieldConverter implements IFieldConverter {

	/**
	 * Column read as the starting instant when an expiration time is derived.
	 */
	public static final ShortName TIMESTAMP = ShortNameUtil.sysEnName("TIMESTAMP");

	@Inject
	public BlobExpirationFieldConverter() {
	}

	@Override
	public IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> getConvertCondition() {
		return CommonPredicates.and(
				this::isExpirationTimeField,
				CommonPredicates.not(MigrationUtils.skipConversionCondition()));
	}

	@Override
	public ConverterPriority getPriority() {
		return ConverterPriority.SECONDARY;
	}

	@Override
	public IExpression getConvertExpression(IFieldComparisonContext context, IExpression value,
			INewFieldParametersHolder holder) {
		// The else branch is passed before the when arm. For example, a row whose PERSISTENT
		// equals the persistent generation id gets NULL, and any other row gets TIMESTAMP plus the
		// timeout.
		return Expressions.caseExpr(
				Expressions.elseExpr(addDuration(field(TIMESTAMP), BinaryEnvironment.DEFAULT_BINARY_COMMIT_TIMEOUT)),
				Expressions.when(field(BinaryCommonConstants.PERSISTENT).eq(Expressions.constant(BlobGeneration.PERSISTENT.id())))
						.then(Expressions.constant(null)));
	}

	private boolean isExpirationTimeField(IFieldComparisonContext context, INewFieldParametersHolder holder) {
		// Both the field name and its owning view name must match. The cast assumes the field's
		// owner is a view parameters holder.
		return holder.getName().equals(BinaryCommonConstants.EXPIRATION_TIME)
				&& ((INewViewParametersHolder) holder.getOwner(context)).getName()
						.equals(BinaryCommonConstants.BLOB_TABLE.viewName());
	}

	private IExpression addDuration(IExpression instant, Duration duration) {
		// A copy of the instant node goes into the new function expression, with the duration
		// embedded as a host constant, and the whole tree is sealed with sealDeep before being
		// returned.
		return (IExpression) IQueryNodeKt.sealDeep(new InstantAddDurationFunctionExpression(
				DeepCopyableKt.deepCopy(instant, false),
				ConstantExpression.Description.host(duration)
		));
	}

}
