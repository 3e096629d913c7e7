/*
 * Loads and stores BankScrape records in PostgreSQL over one JDBC connection, turning each row's
 * single composite column into an object through PostgresReader and the ObjectConverter. `query`
 * and `search` handle the FindBy date-range specification specially: `query` filters in memory,
 * while `search` calls a database function. Other specifications go through the query provider.
 * `persist` packs inserts, (original, new) update pairs and deletes into typed array parameters
 * for one stored-function call. The static hooks used by `persist` are shared by all instances and
 * must be installed through `__setupPersist` before any non-empty batch is persisted.
 */
package hr.fenroria.benchmark.ComplexRelations.repositories;

import hr.fenroria.benchmark.ComplexRelations.BankScrape;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.postgresql.util.PGobject;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Query;
import org.revenj.patterns.Repository;
import org.revenj.patterns.ServiceLocator;
import org.revenj.patterns.Specification;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;
import org.revenj.postgres.QueryProvider;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.TimestampConverter;

public class BankScrapeRepository implements Repository<BankScrape>, PersistableRepository<BankScrape> {
	private final Connection connection;
	private final QueryProvider queryProvider;
	private final ObjectConverter<BankScrape> converter;
	private final ServiceLocator locator;

	public BankScrapeRepository(Connection connection, QueryProvider queryProvider, ObjectConverter<BankScrape> converter, ServiceLocator locator) {
		this.connection = connection;
		this.queryProvider = queryProvider;
		this.converter = converter;
		this.locator = locator;
	}

	/**
	 * Resolves every dependency from the locator; the anonymous Generic subclass keeps the full
	 * type argument, so the locator is asked for ObjectConverter<BankScrape> rather than a raw
	 * ObjectConverter.
	 */
	public BankScrapeRepository(ServiceLocator locator) {
		this(
				locator.resolve(Connection.class),
				locator.resolve(QueryProvider.class),
				(new Generic<ObjectConverter<BankScrape>>() { }).resolve(locator), locator);
	}

	@Override
	public Query<BankScrape> query(Specification<BankScrape> specification) {
		Query<BankScrape> query = queryProvider.query(connection, locator, BankScrape.class);
		if (specification == null) {
			return query;
		}
		if (specification instanceof BankScrape.FindBy) {
			BankScrape.FindBy specs = (BankScrape.FindBy)specification;
			OffsetDateTime startSpecs = specs.getStart();
			OffsetDateTime endSpecs = specs.getEnd();
			// Both bounds are inclusive: with start 10:00 and end 12:00, a record created at
			// exactly 12:00 passes. The intersection cast makes the lambda Serializable as well as
			// a Specification.
			return query.filter((Specification<BankScrape> & Serializable)it -> (it.getCreatedAt().compareTo(startSpecs) >= 0 && it.getCreatedAt().compareTo(endSpecs) <= 0));
		}
		return query.filter(specification);
	}

	/**
	 * Column 1 of each row is a PGobject whose text the reader parses before the converter builds
	 * a BankScrape; results are appended to the given list in row order and that same list is
	 * returned.
	 */
	private ArrayList<BankScrape> readFromDb(PreparedStatement ps, ArrayList<BankScrape> res) throws SQLException, IOException {
		try (ResultSet rs = ps.executeQuery()) {
			try (PostgresReader reader = PostgresReader.create(locator)) {
				while (rs.next()) {
					reader.process(((PGobject) rs.getObject(1)).getValue());
					res.add(converter.from(reader));
				}
			}
		}
		return res;
	}

	@Override
	public List<BankScrape> search(Optional<Specification<BankScrape>> filter, Optional<Integer> limit, Optional<Integer> offset) {
		// A null Optional and an empty Optional both fall through to the unfiltered query below.
		if (filter != null && filter.orElse(null) != null) {
			Specification<BankScrape> spec = filter.get();
			String query = null;
			// Starts as a no-op and is extended with andThen, so parameter binding is deferred
			// until the statement has been prepared and then runs in order.
			Consumer<PreparedStatement> setter = x -> { };
			try (PostgresWriter writer = PostgresWriter.create()) {
				if (spec instanceof BankScrape.FindBy) {
					BankScrape.FindBy specs = (BankScrape.FindBy)spec;
					// The database function takes start and end as parameters 1 and 2 and returns
					// whole records, which readFromDb then parses.
					query = "SELECT it FROM \"ComplexRelations\".\"BankScrape.FindBy\"(?, ?) it";
					setter = setter.andThen(ps -> {
						try {
							TimestampConverter.setParameter(writer, ps, 1, specs.getStart());
						} catch (Exception e) {
							// Consumer cannot throw checked exceptions, so conversion failures are
							// rethrown unchecked.
							throw new RuntimeException(e);
						}
					}).andThen(ps -> {
						try {
							TimestampConverter.setParameter(writer, ps, 2, specs.getEnd());
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});
				}
				if (query != null) {
					if (limit != null && limit.orElse(null) != null) {
						// Limit and offset are concatenated as integers, not bound; limit 10 with
						// offset 20 yields "... LIMIT 10 OFFSET 20".
						query += " LIMIT " + Integer.toString(limit.get());
					}
					if (offset != null && offset.orElse(null) != null) {
						query += " OFFSET " + Integer.toString(offset.get());
					}
					try (PreparedStatement ps = connection.prepareStatement(query)) {
						setter.accept(ps);
						return readFromDb(ps, new ArrayList<>());
					} catch (SQLException | IOException e) {
						throw new RuntimeException(e);
					}
				}
				// Any specification other than FindBy is handled by query(). Skip is applied
				// before limit, so offset 20 with limit 10 returns the 21st to 30th results.
				Query<BankScrape> q = query(spec);
				if (offset != null && offset.orElse(null) != null) {
					q = q.skip(offset.get());
				}
				if (limit != null && limit.orElse(null) != null) {
					q = q.limit(limit.get());
				}
				try {
					return q.list();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// With no filter, the whole entity view is read, optionally paged the same way as the
		// FindBy call.
		String query = "SELECT r FROM \"ComplexRelations\".\"BankScrape_entity\" r";
		if (limit != null && limit.orElse(null) != null) {
			query += " LIMIT " + Integer.toString(limit.get());
		}
		if (offset != null && offset.orElse(null) != null) {
			query += " OFFSET " + Integer.toString(offset.get());
		}
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			return readFromDb(ps, new ArrayList<>());
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<BankScrape> find(String[] uris) {
		// The ids are written straight into the SQL text as an IN list. Ids with no row are simply
		// absent from the result, and rows come back in database order, not in the order of uris.
		try (Statement statement = connection.createStatement()) {
			try (PostgresReader reader = PostgresReader.create(locator)) {
				ArrayList<BankScrape> items = new ArrayList<>(uris.length);
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT r FROM \"ComplexRelations\".\"BankScrape_entity\" r WHERE r.\"id\" IN (");
				PostgresWriter.writeSimpleUriList(sb, uris);
				sb.append(")");
				try (ResultSet rs = statement.executeQuery(sb.toString())) {
					while (rs.next()) {
						reader.process(((PGobject) rs.getObject(1)).getValue());
						items.add(converter.from(reader));
					}
				}
				return items;
			}
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Static hooks installed by __setupPersist and shared across every repository instance;
	 * persist calls them on each non-empty insert, update or delete group.
	 */
	private static BiConsumer<Collection<BankScrape>, PostgresWriter> insertLoop;
	private static BiConsumer<List<BankScrape>, List<BankScrape>> updateLoop;
	private static Consumer<Collection<BankScrape>> deleteLoop;
	private static Function<BankScrape, BankScrape> trackChanges;

	public static void __setupPersist(
			BiConsumer<Collection<BankScrape>, PostgresWriter> insertLoop,
			BiConsumer<List<BankScrape>, List<BankScrape>> updateLoop,
			Consumer<Collection<BankScrape>> deleteLoop,
			Function<BankScrape, BankScrape> trackChanges) {
		BankScrapeRepository.insertLoop = insertLoop;
		BankScrapeRepository.updateLoop = updateLoop;
		BankScrapeRepository.deleteLoop = deleteLoop;
		BankScrapeRepository.trackChanges = trackChanges;
	}

	private static final String[] EMPTY_URI = new String[0];

	public String[] persist(
			final Collection<BankScrape> insert,
			final Collection<Map.Entry<BankScrape, BankScrape>> update,
			final Collection<BankScrape> delete) throws IOException {

		// One call carries four parameters: inserted records, update originals, update new values
		// and deleted records. An empty or null group is sent as SQL NULL.
		try (PreparedStatement ps = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"ComplexRelations\".\"persist_BankScrape\"(?, ?, ?, ?)")) {
			String[] insertedUris;
			try (PostgresWriter writer = PostgresWriter.create()) {
				if (insert != null && !insert.isEmpty()) {
					insertLoop.accept(insert, writer);
					// The writer is reset after insertLoop so that the buffer holds only the array
					// text built next.
					writer.reset();
					PostgresTuple tuple = ArrayTuple.create(insert, converter::to);
					PGobject array = new PGobject();
					array.setType("\"ComplexRelations\".\"BankScrape_entity\"[]");
					writer.reset();
					tuple.buildTuple(writer, false);
					array.setValue(writer.toString());
					writer.reset();
					ps.setObject(1, array);
					// URIs are collected after insertLoop has run, in the collection's iteration
					// order, and each inserted item is also passed to trackChanges.
					insertedUris = new String[insert.size()];
					int index = 0;
					for (BankScrape item : insert) {
						insertedUris[index++] = item.getURI();
						trackChanges.apply(item);
					}
				} else {
					ps.setArray(1, null);
					insertedUris = EMPTY_URI;
				}
				if (update != null && !update.isEmpty()) {
					List<BankScrape> origs = new ArrayList<>(update.size());
					List<BankScrape> news = new ArrayList<>(update.size());
					// originals that are not tracked are loaded from the database by URI
					Map<String, Integer> notTracked = new HashMap<>();
					int uIndex = 0;
					for (Map.Entry<BankScrape, BankScrape> entry : update) {
						// An explicit key in the entry takes precedence over the tracked original.
						// When both are null, the URI and list position are recorded so the
						// original can be fetched later.
						BankScrape original = trackChanges.apply(entry.getValue());
						if (entry.getKey() != null) {
							original = entry.getKey();
						}
						origs.add(original);
						if (original == null) {
							notTracked.put(entry.getValue().getURI(), uIndex);
						}
						news.add(entry.getValue());
						uIndex++;
					}
					if (!notTracked.isEmpty()) {
						// Fetched originals are put back at their recorded positions: if entries 0
						// and 2 are untracked, the map holds {uri0→0, uri2→2}. Because the map is
						// keyed by URI, a repeated URI keeps only its last position.
						for (BankScrape f : find(notTracked.keySet().toArray(new String[notTracked.size()]))) {
							origs.set(notTracked.get(f.getURI()), f);
						}
					}
					// updateLoop receives the originals and new values as lists aligned by index,
					// which is the same pairing used in the two arrays.
					updateLoop.accept(origs, news);
					PostgresTuple origArray = ArrayTuple.create(origs, converter::to);
					PostgresTuple newArray = ArrayTuple.create(news, converter::to);
					PGobject origObject = new PGobject();
					PGobject newObject = new PGobject();
					origObject.setType("\"ComplexRelations\".\"BankScrape_entity\"[]");
					newObject.setType("\"ComplexRelations\".\"BankScrape_entity\"[]");
					origArray.buildTuple(writer, false);
					origObject.setValue(writer.toString());
					writer.reset();
					newArray.buildTuple(writer, false);
					newObject.setValue(writer.toString());
					writer.reset();
					ps.setObject(2, origObject);
					ps.setObject(3, newObject);
				} else {
					ps.setArray(2, null);
					ps.setArray(3, null);
				}
				if (delete != null && !delete.isEmpty()) {
					// deleteLoop runs on the delete collection before it is serialized.
					deleteLoop.accept(delete);
					PostgresTuple deleteArray = ArrayTuple.create(delete, converter::to);
					PGobject deleteObject = new PGobject();
					deleteObject.setType("\"ComplexRelations\".\"BankScrape_entity\"[]");
					deleteArray.buildTuple(writer, false);
					deleteObject.setValue(writer.toString());
					ps.setObject(4, deleteObject);
				} else {
					ps.setArray(4, null);
				}
				try (ResultSet rs = ps.executeQuery()) {
					// The function returns one row. A non-null text value is an error message and
					// becomes an IOException, while null means the batch was applied.
					rs.next();
					String error = rs.getString(1);
					if (error != null) {
						throw new IOException(error);
					}
				}
			}
			// Returns the URIs of inserted items, or the shared empty array when nothing was
			// inserted. SQL failures are rethrown as IOException.
			return insertedUris;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
