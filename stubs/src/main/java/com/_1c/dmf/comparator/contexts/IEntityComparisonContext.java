// Stand-in for the migration framework's context of an entity (view) comparison.
package com._1c.dmf.comparator.contexts;

public interface IEntityComparisonContext {
}
