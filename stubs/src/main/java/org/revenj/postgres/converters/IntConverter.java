// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;

public final class IntConverter {
	private IntConverter() {
	}

	/** NULL reads as 0. */
	public static int parse(PostgresReader reader) {
		String value = reader.readValue(1);
		return value == null ? 0 : Integer.parseInt(value);
	}

	public static PostgresTuple toTuple(int value) {
		return PostgresTuple.of(Integer.toString(value));
	}

	public static void serializeURI(PostgresBuffer buffer, int value) {
		for (char c : Integer.toString(value).toCharArray()) buffer.addToBuffer(c);
	}
}
