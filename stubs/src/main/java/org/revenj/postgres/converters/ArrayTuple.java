// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/** An array: every element quoted, with quote and backslash escaped by a backslash; NULL for null. */
public final class ArrayTuple extends PostgresTuple {
	private final List<PostgresTuple> elements;

	private ArrayTuple(List<PostgresTuple> elements) {
		this.elements = elements;
	}

	public static <T> ArrayTuple create(Collection<T> values, Function<T, PostgresTuple> converter) {
		if (values == null) return null;
		List<PostgresTuple> elements = new ArrayList<>(values.size());
		for (T it : values) elements.add(it == null ? null : converter.apply(it));
		return new ArrayTuple(elements);
	}

	@Override
	public String text() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0) sb.append(',');
			PostgresTuple it = elements.get(i);
			sb.append(it == null ? "NULL" : quote(it.text(), "\\\\$0"));
		}
		return sb.append('}').toString();
	}

	public interface Parser<T> {
		T parse(PostgresReader reader, int context) throws IOException;
	}

	/**
	 * Reads an array field at the given context with the separator after it; null for NULL. A
	 * quoted array holds its elements at twice the context; an unquoted one holds plain words.
	 */
	public static <T> List<T> parse(PostgresReader reader, int context, Parser<T> parser) throws IOException {
		int c = reader.read();
		if (c == ',' || c == ')' || c == '}' || c == -1) return null;
		boolean quoted = c != '{';
		if (quoted) reader.read(context);
		int inner = quoted ? context << 1 : context;
		List<T> result = new ArrayList<>();
		boolean outer = reader.inArray();
		if (reader.peek() == '}') {
			reader.read();
		} else {
			do {
				reader.inArray(true);
				if (reader.nullElement()) {
					reader.read(5);
					result.add(null);
				} else {
					result.add(parser.parse(reader, inner));
				}
			} while (reader.last() == ',');
		}
		reader.inArray(outer);
		if (quoted) reader.read(context);
		reader.read();
		return result;
	}
}
