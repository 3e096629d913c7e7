// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.Utils;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public final class TimestampConverter {
	private TimestampConverter() {
	}

	/**
	 * Reads timestamptz as the server prints it, such as "2026-01-02 03:04:05.5+00" or an offset
	 * of "+05:30" or "+01:03:52". NULL reads as null, or as Utils.MIN_DATE_TIME.
	 */
	public static OffsetDateTime parseOffset(PostgresReader reader, int context, boolean allowNull, boolean asUtc) {
		String value = reader.readValue(context);
		if (value == null) return allowNull ? null : Utils.MIN_DATE_TIME;
		int sign = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
		OffsetDateTime result = OffsetDateTime.of(
				LocalDateTime.parse(value.substring(0, sign).replace(' ', 'T')),
				ZoneOffset.of(value.substring(sign)));
		return asUtc ? result.withOffsetSameInstant(ZoneOffset.UTC) : result;
	}

	public static PostgresTuple toTuple(OffsetDateTime value) {
		return value == null ? null : PostgresTuple.of(value.toString());
	}

	public static void setParameter(PostgresWriter writer, PreparedStatement statement, int index, OffsetDateTime value) throws SQLException {
		statement.setObject(index, value);
	}
}
