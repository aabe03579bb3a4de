// Stand-in for the platform's data layer column types: the kind of Java value a column holds.
package com.e1c.g5.datalayer.types;

public enum DataType {
	/** {@code com.e1c.g5rt.bytes.ByteString} */
	BYTES,
	STRING,
	/** {@code java.math.BigDecimal} */
	NUMBER,
	BOOLEAN,
	/** {@code org.threeten.bp.Instant} */
	INSTANT,
	UUID
}
