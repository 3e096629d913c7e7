// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresReader;

public final class BoolConverter {
	private BoolConverter() {
	}

	/** PostgreSQL prints t or f; NULL reads as false. */
	public static boolean parse(PostgresReader reader) {
		return "t".equals(reader.readValue(1));
	}

	public static PostgresTuple toTuple(boolean value) {
		return PostgresTuple.of(value ? "t" : "f");
	}
}
