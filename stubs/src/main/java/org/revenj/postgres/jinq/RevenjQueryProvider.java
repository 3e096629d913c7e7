// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.jinq;

import org.revenj.patterns.Query;
import org.revenj.patterns.ServiceLocator;
import org.revenj.patterns.Specification;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.QueryProvider;
import org.revenj.postgres.jinq.transform.MetamodelUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads every row of the registered data source through the registered converter, then applies
 * filter, skip and limit in Java, in the order they were called.
 */
public class RevenjQueryProvider implements QueryProvider {
	private final MetamodelUtil metamodel;

	public RevenjQueryProvider(MetamodelUtil metamodel) {
		this.metamodel = metamodel;
	}

	@Override
	public <T> Query<T> query(Connection connection, ServiceLocator locator, Class<T> manifest) {
		return new RowQuery<>(connection, locator, manifest, s -> s);
	}

	private class RowQuery<T> implements Query<T> {
		private final Connection connection;
		private final ServiceLocator locator;
		private final Class<T> manifest;
		private final Function<Stream<T>, Stream<T>> steps;

		RowQuery(Connection connection, ServiceLocator locator, Class<T> manifest, Function<Stream<T>, Stream<T>> steps) {
			this.connection = connection;
			this.locator = locator;
			this.manifest = manifest;
			this.steps = steps;
		}

		private Query<T> then(Function<Stream<T>, Stream<T>> step) {
			return new RowQuery<>(connection, locator, manifest, steps.andThen(step));
		}

		@Override
		public Query<T> filter(Specification<T> predicate) {
			return then(s -> s.filter(predicate));
		}

		@Override
		public Query<T> skip(int n) {
			return then(s -> s.skip(n));
		}

		@Override
		public Query<T> limit(int n) {
			return then(s -> s.limit(n));
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<T> list() throws IOException {
			String name = ObjectConverter.class.getName() + "<" + manifest.getName() + ">";
			ObjectConverter<T> converter = (ObjectConverter<T>) locator.resolve(new Type() {
				@Override
				public String getTypeName() {
					return name;
				}
			});
			List<T> rows = new ArrayList<>();
			try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT r FROM " + metamodel.dataSource(manifest) + " r");
				PostgresReader reader = PostgresReader.create(locator)) {
				while (rs.next()) {
					reader.process(rs.getString(1));
					rows.add(converter.from(reader));
				}
			} catch (SQLException e) {
				throw new IOException(e);
			}
			// In this stub the steps run over rows already loaded into memory, unlike Revenj,
			// whose Jinq-based query provider turns filter, skip and limit into the SQL it sends
			// to the server.
			return steps.apply(rows.stream()).collect(Collectors.toList());
		}
	}
}
