/*
 * Shared test helpers: the database URL, a cleaner that truncates tables and returns a configured
 * locator, a fixed timestamp builder, and set helpers for comparing URIs regardless of order.
 */
package hr.fenroria.benchmark;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;

/** The test database: BENCHMARK_DB, or the local one that .ci/db prepares. */
public final class Db {
	/**
	 * The environment variable takes precedence over the local default.
	 */
	public static final String URL = System.getenv().getOrDefault("BENCHMARK_DB",
		"jdbc:postgresql://localhost:5432/benchmark?user=benchmark&password=benchmark");

	private Db() {
	}

	/** A locator from Boot over emptied tables. */
	public static ServiceLocator clean(String... tables) throws IOException, SQLException {
		ServiceLocator locator = Boot.configure(URL);
		// try-with-resources closes the statement and the connection after truncation.
		try (Connection connection = locator.resolve(Connection.class);
			Statement statement = connection.createStatement()) {
			// CASCADE also empties tables that reference the listed ones. Names are pasted into
			// the SQL as given, so callers pass identifiers already quoted.
			statement.execute("TRUNCATE " + String.join(", ", tables) + " CASCADE");
		}
		return locator;
	}

	public static OffsetDateTime at(int day) {
		// 123456000 nanoseconds is a whole number of microseconds, which PostgreSQL timestamps
		// store exactly, so values compare equal after a round trip.
		return OffsetDateTime.of(2026, 1, day, 3, 4, 5, 123456000, ZoneOffset.UTC);
	}

	public static <T> Set<String> uris(List<T> items, Function<T, String> uri) {
		return items.stream().map(uri).collect(Collectors.toSet());
	}

	public static Set<String> set(String... uris) {
		// Set.copyOf collapses duplicates and throws NullPointerException on a null entry.
		return Set.copyOf(Arrays.asList(uris));
	}
}
