// Stand-in for the outside com.dslplatform package, written from this project's calls.
package com.dslplatform.client.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public abstract class StringConverter {
	private static final String ESCAPED = "\"\\/bfnrt";
	private static final String PLAIN = "\"\\/\b\f\n\r\t";

	public static void serialize(final String value, final Writer writer) throws IOException {
		writer.write('"');
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			final int k = c == '/' ? -1 : PLAIN.indexOf(c);
			if (k >= 0) writer.write(new char[] {'\\', ESCAPED.charAt(k)});
			else if (c < 0x20) writer.write(String.format("\\u%04x", (int) c));
			else writer.write(c);
		}
		writer.write('"');
	}

	/** The current token is the opening quote; reads up to and including the closing one. */
	public static String deserialize(final JsonReader reader) throws IOException {
		if (reader.last() != '"') throw reader.error("Expecting '\"' for string start");
		final StringBuilder text = new StringBuilder();
		final ByteArrayOutputStream run = new ByteArrayOutputStream();
		for (byte b = reader.read(); b != '"'; b = reader.read()) {
			if ((b & 0xff) < 0x20) throw reader.error("Unescaped control character in string");
			if (b != '\\') {
				run.write(b);
				continue;
			}
			text.append(run.toString(StandardCharsets.UTF_8));
			run.reset();
			final byte e = reader.read();
			final int k = ESCAPED.indexOf(e);
			if (k >= 0) text.append(PLAIN.charAt(k));
			else if (e == 'u') {
				int c = 0;
				for (int i = 0; i < 4; i++) {
					final int d = Character.digit(reader.read(), 16);
					if (d < 0) throw reader.error("Invalid \\u escape");
					c = (c << 4) | d;
				}
				text.append((char) c);
			} else throw reader.error("Invalid escape '\\" + (char) e + "'");
		}
		return text.append(run.toString(StandardCharsets.UTF_8)).toString();
	}
}
