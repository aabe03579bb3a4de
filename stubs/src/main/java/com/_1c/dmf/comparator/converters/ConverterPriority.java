// Stand-in for the migration framework's converter priority: converters are tried in this order.
package com._1c.dmf.comparator.converters;

public enum ConverterPriority {
	SECONDARY
}
