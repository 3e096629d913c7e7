/*
 * Stores and loads BankScrape entities in PostgreSQL over a single JDBC connection. Reads take the
 * first column of each row as a composite value and decode it with PostgresReader and the
 * ObjectConverter. Writes encode entities as composite tuples with PostgresWriter and pass them to
 * database functions. search runs SQL directly when there is no specification or a FindBy, and
 * otherwise hands the work to the QueryProvider. persist uses all four static hooks without null
 * checks, and insert and update call trackChanges without one, so __setupPersist has to run before
 * any write.
 */
package hr.fenroria.benchmark.ComplexObjects.repositories;

import hr.fenroria.benchmark.ComplexObjects.BankScrape;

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
import java.util.Collections;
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

@SuppressWarnings("unused")
public class BankScrapeRepository implements Repository<BankScrape>, PersistableRepository<BankScrape> {

	/**
	 * The connection is shared by every statement this repository opens but is never closed here;
	 * each statement and result set is closed by try-with-resources.
	 */
	private final Connection connection;
	private final QueryProvider queryProvider;
	private final ObjectConverter<BankScrape> converter;
	private final ServiceLocator locator;

	public BankScrapeRepository(
		Connection connection,
		QueryProvider queryProvider,
		ObjectConverter<BankScrape> converter,
		ServiceLocator locator) {
		this.connection = connection;
		this.queryProvider = queryProvider;
		this.converter = converter;
		this.locator = locator;
	}

	public BankScrapeRepository(ServiceLocator locator) {
		// The anonymous Generic subclass keeps the full type ObjectConverter<BankScrape>, so the
		// locator can resolve the converter by its parameterized type rather than by the raw
		// interface.
		this(locator.resolve(Connection.class), locator.resolve(QueryProvider.class), new Generic<ObjectConverter<BankScrape>>(){}.resolve(locator), locator);
	}

	public Query<BankScrape> query(Specification<BankScrape> specification) {
		// A null specification returns the unfiltered query; a FindBy is rewritten as a lambda;
		// any other specification is passed through as it is.
		final Query<BankScrape> query = queryProvider.query(connection, locator, BankScrape.class);
		if (specification == null) {
			return query;
		}
		if (specification instanceof BankScrape.FindBy) {
			BankScrape.FindBy fc = (BankScrape.FindBy)specification;
			// Start and end are copied into locals so the lambda captures their values as read
			// now, not the specification object.
			final java.time.OffsetDateTime __start = fc.getStart();
			final java.time.OffsetDateTime __end = fc.getEnd();
			// Both bounds are inclusive: with start 10:00 and end 12:00, a createdAt of exactly
			// 12:00 passes. The intersection cast makes the lambda Serializable as well as a
			// Specification.
			return query.filter((Specification<BankScrape> & Serializable) it -> it.getCreatedAt().compareTo(__start) >= 0 && it.getCreatedAt().compareTo(__end) <= 0);
		}
		return query.filter(specification);
	}

	/**
	 * Appends to the list it is given. The single reader is reused for every row, and each row's
	 * column 1 is read as a PGobject whose text is decoded.
	 */
	private ArrayList<BankScrape> readFromDb(PreparedStatement ps, ArrayList<BankScrape> result) throws SQLException, IOException {
		try (final ResultSet rs = ps.executeQuery();
			final PostgresReader reader = PostgresReader.create(locator)) {
			while (rs.next()) {
				reader.process(((PGobject) rs.getObject(1)).getValue());
				result.add(converter.from(reader));
			}
			return result;
		}
	}

	public List<BankScrape> search(
		Optional<Specification<BankScrape>> specification,
		Optional<Integer> limit,
		Optional<Integer> offset) {
		String sql = null;
		// A null Optional and an empty Optional are both treated as absent, and this holds for
		// limit and offset too.
		if (specification == null || specification.orElse(null) == null) {
			sql = "SELECT r FROM \"ComplexObjects\".\"BankScrape_entity\" r";
			// LIMIT goes before OFFSET, so limit 10 and offset 20 give "... r LIMIT 10 OFFSET 20";
			// both come from Integer values, so only numeric text is appended.
			if (limit != null && limit.orElse(null) != null) { sql += " LIMIT " + Integer.toString(limit.get()); }
			if (offset != null && offset.orElse(null) != null) { sql += " OFFSET " + Integer.toString(offset.get()); }
			try (final PreparedStatement ps = connection.prepareStatement(sql)) {
				return readFromDb(ps, new ArrayList<>());
			} catch (SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		}
		final Specification<BankScrape> $spec = specification.get();
		// Starts as a no-op and gets one binder per placeholder chained on; it runs only after the
		// statement is prepared, because it needs the PreparedStatement.
		Consumer<PreparedStatement> setup = s -> { };
		// The writer stays open across setup.accept, because the binder lambdas use it and run
		// inside this block.
		try (PostgresWriter writer = PostgresWriter.create()) {
			if ($spec instanceof BankScrape.FindBy) {
				final BankScrape.FindBy fc = (BankScrape.FindBy)$spec;
				// FindBy is served by a database function that takes start and end, bound to
				// placeholders 1 and 2 below.
				sql = "SELECT it FROM \"ComplexObjects\".\"BankScrape.FindBy\"(?, ?) it";
				setup = setup.andThen(s -> {
					try {
						TimestampConverter.setParameter(writer, s, 1, fc.getStart());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				setup = setup.andThen(s -> {
					try {
						TimestampConverter.setParameter(writer, s, 2, fc.getEnd());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			}
			// sql is non-null here only when the specification was a FindBy; any other
			// specification goes to the query path below.
			if (sql != null) {
				if (limit != null && limit.orElse(null) != null) { sql += " LIMIT " + Integer.toString(limit.get()); }
				if (offset != null && offset.orElse(null) != null) { sql += " OFFSET " + Integer.toString(offset.get()); }
				try (final PreparedStatement ps = connection.prepareStatement(sql)) {
					setup.accept(ps);
					return readFromDb(ps, new ArrayList<>());
				} catch (SQLException | IOException e) {
					throw new RuntimeException(e);
				}
			}
			Query<BankScrape> query = query(specification.get());
			// skip is applied before limit, so offset 20 with limit 10 returns the 21st to 30th
			// items.
			if (offset != null && offset.orElse(null) != null) { query = query.skip(offset.get()); }
			if (limit != null && limit.orElse(null) != null) { query = query.limit(limit.get()); }
			try {
				return query.list();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public List<BankScrape> find(String[] uris) {
		try (final Statement stmt = connection.createStatement();
			PostgresReader reader = PostgresReader.create(locator)) {
			// Rows come back in database order, not in the order of uris; an id with no row is
			// simply missing from the result.
			ArrayList<BankScrape> result = new ArrayList<>(uris.length);
			// A plain Statement is used, with the id list written into the SQL text by
			// writeSimpleUriList.
			final StringBuilder sql = new StringBuilder("SELECT r FROM \"ComplexObjects\".\"BankScrape_entity\" r WHERE r.\"id\" IN (");
			PostgresWriter.writeSimpleUriList(sql, uris);
			sql.append(')');
			try (ResultSet rs = stmt.executeQuery(sql.toString())) {
				while (rs.next()) {
					reader.process(((PGobject) rs.getObject(1)).getValue());
					result.add(converter.from(reader));
				}
				return result;
			}
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * These hooks are static, so every repository instance shares them; __setupPersist replaces
	 * all four at once.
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
	/**
	 * Returned when nothing is inserted, so callers get an empty array rather than null.
	 */
	private static final String[] EMPTY_URI = new String[0];
	@Override
	public String[] persist(
		final Collection<BankScrape> inserted,
		final Collection<Map.Entry<BankScrape, BankScrape>> updated,
		final Collection<BankScrape> deleted) throws IOException {
		// The function takes four entity arrays (inserted, old updated, new updated, deleted);
		// each empty or null group is bound as a SQL NULL.
		try (final PreparedStatement stmt = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"ComplexObjects\".\"persist_BankScrape\"(?, ?, ?, ?)");
		PostgresWriter writer = PostgresWriter.create()) {
			String[] insertedURIs;
			if (inserted == null || inserted.isEmpty()) {
				stmt.setArray(1, null);
				insertedURIs = EMPTY_URI;
			} else {
				// insertLoop runs before encoding, so any change it makes to the entities ends up
				// in the serialized array; the reset clears whatever it wrote into the shared
				// writer.
				insertLoop.accept(inserted, writer);
				writer.reset();
				PostgresTuple pgTuple = ArrayTuple.create(inserted, converter::to);
				PGobject param = new PGobject();
				param.setType("\"ComplexObjects\".\"BankScrape_entity\"[]");
				writer.reset();
				pgTuple.buildTuple(writer, false);
				param.setValue(writer.toString());
				writer.reset();
				stmt.setObject(1, param);
				// URIs are read after insertLoop has run, and trackChanges is applied to each
				// inserted entity; its return value is ignored here.
				int i = 0;
				insertedURIs = new String[inserted.size()];
				for (final BankScrape el : inserted) {
					insertedURIs[i++] = el.getURI();
					trackChanges.apply(el);
				}
			}
			if (updated == null || updated.isEmpty()) {
				stmt.setArray(2, null);
				stmt.setArray(3, null);
			} else {
				List<BankScrape> updatedOld = new ArrayList<>(updated.size());
				List<BankScrape> updatedNew = new ArrayList<>(updated.size());
				Map<String, Integer> failedFetch = new HashMap<>();
				int order = 0;
				// The key is the old state and the value is the new one. trackChanges always runs
				// on the new entity, and its result is used as the old state only when the key is
				// null. Example: pairs (null, A) and (B0, B), where tracking gives null for A,
				// leave failedFetch as {A's URI: 0} and updatedOld as [null, B0].
				for (Map.Entry<BankScrape, BankScrape> u : updated) {
					BankScrape el = trackChanges.apply(u.getValue());
					if (u.getKey() != null) {
						el = u.getKey();
					}
					updatedOld.add(el);
					if (el == null) {
						failedFetch.put(u.getValue().getURI(), order);
					}
					updatedNew.add(u.getValue());
					order++;
				}
				if (!failedFetch.isEmpty()) {
					// Entities loaded by URI are put back at the position recorded for them, so
					// updatedOld stays aligned with updatedNew.
					for (BankScrape el : find(failedFetch.keySet().toArray(new String[failedFetch.size()]))) {
						updatedOld.set(failedFetch.get(el.getURI()), el);
					}
				}
				// updateLoop sees the old and new lists in matching order, before either is
				// encoded.
				updateLoop.accept(updatedOld, updatedNew);
				PostgresTuple pgTuple1 = ArrayTuple.create(updatedOld, converter::to);
				PostgresTuple pgTuple2 = ArrayTuple.create(updatedNew, converter::to);
				PGobject param1 = new PGobject();
				PGobject param2 = new PGobject();
				param1.setType("\"ComplexObjects\".\"BankScrape_entity\"[]");
				param2.setType("\"ComplexObjects\".\"BankScrape_entity\"[]");
				pgTuple1.buildTuple(writer, false);
				param1.setValue(writer.toString());
				// The writer is reset between the two tuples so that each parameter holds only its
				// own array text.
				writer.reset();
				pgTuple2.buildTuple(writer, false);
				param2.setValue(writer.toString());
				writer.reset();
				stmt.setObject(2, param1);
				stmt.setObject(3, param2);
			}
			if (deleted == null || deleted.isEmpty()) {
				stmt.setArray(4, null);
			} else {
				// deleteLoop runs before the deleted entities are encoded.
				deleteLoop.accept(deleted);
				PostgresTuple pgTuple = ArrayTuple.create(deleted, converter::to);
				PGobject param = new PGobject();
				param.setType("\"ComplexObjects\".\"BankScrape_entity\"[]");
				pgTuple.buildTuple(writer, false);
				param.setValue(writer.toString());
				stmt.setObject(4, param);
			}
			try (ResultSet result = stmt.executeQuery()) {
				// The function returns one text column: null means success, and any other value is
				// the failure message, raised as an IOException before any URIs are returned.
				result.next();
				final String error = result.getString(1);
				if (error != null) { throw new IOException(error); }
			}
			return insertedURIs;
		} catch (SQLException e) {
			// SQLException is wrapped to fit the IOException signature of the interface.
			throw new IOException(e);
		}
	}

	@Override
	public String insert(BankScrape entity) throws IOException {
		// The single entity is wrapped in ARRAY[?] so that the function receives an array. Here
		// insertLoop is optional, unlike in persist.
		try (final PreparedStatement stmt = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"ComplexObjects\".\"insert_BankScrape\"(ARRAY[?])");
			PostgresWriter writer = PostgresWriter.create()) {
			final List<BankScrape> list = Collections.singletonList(entity);
			if (insertLoop != null) { insertLoop.accept(list, writer); }
			writer.reset();
			PostgresTuple pgTuple = converter.to(entity);
			PGobject param = new PGobject();
			param.setType("\"ComplexObjects\".\"BankScrape_entity\"");
			writer.reset();
			pgTuple.buildTuple(writer, false);
			param.setValue(writer.toString());
			stmt.setObject(1, param);
			stmt.execute();
			// Tracking runs only after execute returns, and the URI is read once insertLoop has
			// had its chance to set it.
			trackChanges.apply(entity);
			return entity.getURI();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	@Override
	public void update(BankScrape original, BankScrape updated) throws IOException {
		try (final PreparedStatement stmt = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"ComplexObjects\".\"update_BankScrape\"(ARRAY[?], ARRAY[?])");
			PostgresWriter writer = PostgresWriter.create()) {
			// When no original is given, the tracked snapshot from trackChanges is used; otherwise
			// trackChanges still runs on updated, but its result is discarded.
			if (original == null) {
				original = trackChanges.apply(updated);
			} else {
				trackChanges.apply(updated);
			}
			if (original == null) {
				// As a last resort, the current stored state is loaded by the entity's URI.
				original = find(updated.getURI()).get();
			}
			final List<BankScrape> origList = Collections.singletonList(original);
			final List<BankScrape> updList = Collections.singletonList(updated);
			if (updateLoop != null) { updateLoop.accept(origList, updList); }
			PostgresTuple pgTuple1 = converter.to(original);
			PostgresTuple pgTuple2 = converter.to(updated);
			PGobject param1 = new PGobject();
			PGobject param2 = new PGobject();
			param1.setType("\"ComplexObjects\".\"BankScrape_entity\"");
			param2.setType("\"ComplexObjects\".\"BankScrape_entity\"");
			pgTuple1.buildTuple(writer, false);
			param1.setValue(writer.toString());
			// The reset keeps the second parameter from containing the first tuple's text.
			writer.reset();
			pgTuple2.buildTuple(writer, false);
			param2.setValue(writer.toString());
			stmt.setObject(1, param1);
			stmt.setObject(2, param2);
			// This uses the same error-column rule as persist: a non-null text result is raised as
			// an IOException.
			try (ResultSet result = stmt.executeQuery()) {
				result.next();
				final String error = result.getString(1);
				if (error != null) { throw new IOException(error); }
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

}
