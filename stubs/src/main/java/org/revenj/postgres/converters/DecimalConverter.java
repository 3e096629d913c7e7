// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresReader;

import java.math.BigDecimal;

public final class DecimalConverter {
	private DecimalConverter() {
	}

	/** NULL reads as null, or as zero when nulls are not allowed. */
	public static BigDecimal parse(PostgresReader reader, boolean allowNull) {
		String value = reader.readValue(1);
		return value != null ? new BigDecimal(value) : allowNull ? null : BigDecimal.ZERO;
	}

	public static PostgresTuple toTuple(BigDecimal value) {
		return value == null ? null : PostgresTuple.of(value.toPlainString());
	}
}
