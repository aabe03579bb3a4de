// Stand-in for the platform's TreeSQL execution: one row of a query result.
package com.e1c.g5.treesql.execution;

import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;
import java.util.UUID;

import org.threeten.bp.Instant;

/**
 * Columns are read by name (the alias, else the field's name) or by index from 0. The getters
 * without "OrNull" refuse a null value.
 */
public interface ITreeSqlRow {

	Object get(String column);

	boolean getBoolean(String column);

	boolean getBoolean(int column);

	ByteString getBytes(String column);

	ByteString getBytesOrNull(String column);

	String getString(String column);

	String getStringOrNull(String column);

	BigDecimal getNumber(String column);

	Instant getInstant(String column);

	Instant getInstantOrNull(String column);

	UUID getUuid(String column);

	UUID getUuid(int column);
}
