// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

/** A record: every non-null field quoted, with quote and backslash doubled; a null field is empty. */
public final class RecordTuple extends PostgresTuple {
	private final PostgresTuple[] fields;

	private RecordTuple(PostgresTuple[] fields) {
		this.fields = fields;
	}

	public static RecordTuple from(PostgresTuple[] fields) {
		return new RecordTuple(fields);
	}

	@Override
	public String text() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(',');
			if (fields[i] != null) sb.append(quote(fields[i].text(), "$0$0"));
		}
		return sb.append(')').toString();
	}
}
