// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.converters;

import org.revenj.postgres.PostgresReader;

import java.net.URI;

public final class UrlConverter {
	private UrlConverter() {
	}

	public static URI parse(PostgresReader reader, int context) {
		String value = reader.readValue(context);
		return value == null ? null : URI.create(value);
	}

	public static PostgresTuple toTuple(URI value) {
		return value == null ? null : PostgresTuple.of(value.toString());
	}
}
