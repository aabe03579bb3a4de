// Stand-in for the migration framework's context of an attribute (field) comparison.
package com._1c.dmf.comparator.contexts;

public interface IAttributeComparisonContext {
}
