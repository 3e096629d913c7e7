// Stand-in for the outside com.dslplatform package, written from this project's calls.
package com.dslplatform.client.json;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.function.Function;

public abstract class NumberConverter {
	public static void serialize(final BigDecimal value, final Writer writer) throws IOException {
		writer.write(value.toString());
	}

	public static void serialize(final float value, final Writer writer) throws IOException {
		writer.write(Float.toString(value));
	}

	public static void serialize(final long value, final Writer writer) throws IOException {
		writer.write(Long.toString(value));
	}

	public static void serialize(final int value, final Writer writer) throws IOException {
		writer.write(Integer.toString(value));
	}

	public static BigDecimal deserializeDecimal(final JsonReader reader) throws IOException {
		return parse(reader, false, BigDecimal::new);
	}

	public static float deserializeFloat(final JsonReader reader) throws IOException {
		return parse(reader, false, Float::parseFloat);
	}

	public static long deserializeLong(final JsonReader reader) throws IOException {
		return parse(reader, true, Long::parseLong);
	}

	public static int deserializeInt(final JsonReader reader) throws IOException {
		return parse(reader, true, Integer::parseInt);
	}

	private static <T> T parse(final JsonReader reader, final boolean integer, final Function<String, T> parser) throws IOException {
		final String text = reader.readNumber(integer);
		try {
			return parser.apply(text);
		} catch (NumberFormatException e) {
			throw reader.error("Number out of range: " + text);
		}
	}
}
