// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresWriter;

/** A value in PostgreSQL's text form; records and arrays quote and escape what they hold. */
public abstract class PostgresTuple {
	/** The value's own literal, unquoted. */
	public abstract String text();

	/** Writes the literal; records and arrays quote what they hold themselves, so quote is not used. */
	public void buildTuple(PostgresWriter writer, boolean quote) {
		writer.write(text());
	}

	static String quote(String text, String escape) {
		return '"' + text.replaceAll("[\"\\\\]", escape) + '"';
	}

	static PostgresTuple of(String text) {
		return new PostgresTuple() {
			@Override
			public String text() {
				return text;
			}
		};
	}
}
