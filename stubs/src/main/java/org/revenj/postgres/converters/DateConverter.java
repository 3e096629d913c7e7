// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresReader;

import java.time.LocalDate;

public final class DateConverter {
	private DateConverter() {
	}

	/** NULL reads as null, or as 0001-01-01 when nulls are not allowed. */
	public static LocalDate parse(PostgresReader reader, boolean allowNull) {
		String value = reader.readValue(1);
		return value != null ? LocalDate.parse(value) : allowNull ? null : LocalDate.of(1, 1, 1);
	}

	public static PostgresTuple toTuple(LocalDate value) {
		return value == null ? null : PostgresTuple.of(value.toString());
	}
}
