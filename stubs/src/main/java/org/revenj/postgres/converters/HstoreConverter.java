// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** hstore text: "key"=>"value" pairs separated by ", ", quote and backslash escaped by a backslash. */
public final class HstoreConverter {
	private HstoreConverter() {
	}

	public static Map<String, String> parse(PostgresReader reader, int context, boolean allowNull) throws IOException {
		String text = reader.readValue(context);
		if (text == null) return allowNull ? null : new LinkedHashMap<>();
		Map<String, String> result = new LinkedHashMap<>();
		int[] at = { 0 };
		while (at[0] < text.length()) {
			String key = quoted(text, at);
			if (!text.startsWith("=>", at[0])) throw new IOException("Expecting => in hstore at " + at[0] + ": " + text);
			at[0] += 2;
			if (text.startsWith("NULL", at[0])) {
				result.put(key, null);
				at[0] += 4;
			} else {
				result.put(key, quoted(text, at));
			}
			while (at[0] < text.length() && (text.charAt(at[0]) == ',' || text.charAt(at[0]) == ' ')) at[0]++;
		}
		return result;
	}

	private static String quoted(String text, int[] at) throws IOException {
		if (text.charAt(at[0]) != '"') throw new IOException("Expecting \" in hstore at " + at[0] + ": " + text);
		StringBuilder sb = new StringBuilder();
		int i = at[0] + 1;
		for (char c = text.charAt(i); c != '"'; c = text.charAt(++i)) {
			if (c == '\\') c = text.charAt(++i);
			sb.append(c);
		}
		at[0] = i + 1;
		return sb.toString();
	}

	public static PostgresTuple toTuple(Map<String, String> value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> it : value.entrySet()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(PostgresTuple.quote(it.getKey(), "\\\\$0")).append("=>");
			sb.append(it.getValue() == null ? "NULL" : PostgresTuple.quote(it.getValue(), "\\\\$0"));
		}
		return PostgresTuple.of(sb.toString());
	}
}
