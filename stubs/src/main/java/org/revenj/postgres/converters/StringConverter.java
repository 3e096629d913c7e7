// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;

import java.io.IOException;
import java.util.List;

public final class StringConverter {
	private StringConverter() {
	}

	/** NULL reads as null, or as "" when nulls are not allowed. */
	public static String parse(PostgresReader reader, int context, boolean allowNull) {
		String value = reader.readValue(context);
		return value != null || allowNull ? value : "";
	}

	public static List<String> parseCollection(PostgresReader reader, int context, boolean allowNulls) throws IOException {
		return ArrayTuple.parse(reader, context, (r, c) -> parse(r, c, allowNulls));
	}

	/** Consumes a field of any type, quoted or not, with its separator. */
	public static void skip(PostgresReader reader, int context) {
		reader.readValue(context);
	}

	public static PostgresTuple toTuple(String value) {
		return value == null ? null : PostgresTuple.of(value);
	}

	public static void serializeURI(PostgresBuffer buffer, String value) {
		for (char c : value.toCharArray()) buffer.addToBuffer(c);
	}
}
