// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres;

/** Collects the text of tuples; initBuffer and reset both clear it. */
public final class PostgresWriter implements PostgresBuffer, AutoCloseable {
	private final StringBuilder builder = new StringBuilder();

	private PostgresWriter() {
	}

	public static PostgresWriter create() {
		return new PostgresWriter();
	}

	public void write(String value) {
		builder.append(value);
	}

	public void reset() {
		builder.setLength(0);
	}

	@Override
	public String toString() {
		return builder.toString();
	}

	@Override
	public void initBuffer() {
		reset();
	}

	@Override
	public void addToBuffer(char c) {
		builder.append(c);
	}

	@Override
	public String bufferToString() {
		return toString();
	}

	/** Writes each URI as a SQL string literal, separated by commas. */
	public static void writeSimpleUriList(StringBuilder sb, String[] uris) {
		for (int i = 0; i < uris.length; i++) {
			if (i > 0) sb.append(',');
			sb.append('\'').append(uris[i].replace("'", "''")).append('\'');
		}
	}

	@Override
	public void close() {
	}
}
