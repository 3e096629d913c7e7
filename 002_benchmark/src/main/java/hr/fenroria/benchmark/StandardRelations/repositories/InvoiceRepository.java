/*
 * Loads and saves Invoice records in PostgreSQL using Revenj's query provider, reader, writer and
 * object converter. Reads take one of three paths: a database function call for the FindBy
 * specification, a QueryProvider query for any other specification, or a plain scan of the entity
 * table when there is none. Each row's first column is parsed by a PostgresReader and turned into
 * an Invoice by the converter. Writes send four Invoice arrays (inserted, previous updated, next
 * updated, deleted) to a single database function. persist relies on static hooks that are shared
 * by all instances and must be set through __setupPersist before it runs.
 */
package hr.fenroria.benchmark.StandardRelations.repositories;

import hr.fenroria.benchmark.StandardRelations.Invoice;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

public class InvoiceRepository implements Repository<Invoice>, PersistableRepository<Invoice> {
	private final Connection connection;
	private final QueryProvider queryProvider;
	private final ObjectConverter<Invoice> converter;
	private final ServiceLocator locator;

	public InvoiceRepository(Connection connection, QueryProvider queryProvider, ObjectConverter<Invoice> converter, ServiceLocator locator) {
		this.connection = connection;
		this.queryProvider = queryProvider;
		this.converter = converter;
		this.locator = locator;
	}

	/**
	 * The anonymous Generic subclass keeps the full ObjectConverter<Invoice> type argument, so the
	 * locator can resolve the parameterized converter.
	 */
	public InvoiceRepository(ServiceLocator locator) {
		this(
			locator.resolve(Connection.class),
			locator.resolve(QueryProvider.class),
			new Generic<ObjectConverter<Invoice>>() { }.resolve(locator),
			locator);
	}

	public Query<Invoice> query(Specification<Invoice> spec) {
		Query<Invoice> query = queryProvider.query(connection, locator, Invoice.class);
		if (spec == null) {
			return query;
		}
		// FindBy becomes an inclusive range filter on version, so start 3 and end 5 keep versions
		// 3, 4 and 5. The intersection cast makes the lambda Serializable.
		if (spec instanceof Invoice.FindBy) {
			Invoice.FindBy predicate = ((Invoice.FindBy)spec);
			// The bounds are copied into locals, so the lambda captures the values present when
			// the query is built rather than the predicate object.
			final int predicateStart = predicate.getStart();
			final int predicateEnd = predicate.getEnd();
			query = query.filter((Specification<Invoice> & Serializable) it -> it.getVersion() >= predicateStart && it.getVersion() <= predicateEnd);
		} else {
			query = query.filter(spec);
		}
		return query;
	}


	private ArrayList<Invoice> readFromDb(PreparedStatement ps, ArrayList<Invoice> result) throws SQLException, IOException {
		try (ResultSet rs = ps.executeQuery();
			 PostgresReader reader = PostgresReader.create(locator)) {
			while(rs.next()) {
				// One reader is reused for every row. process loads the text of the PGobject in
				// column 1 before the converter reads it.
				reader.process(((PGobject) rs.getObject(1)).getValue());
				result.add(converter.from(reader));
			}
		}
		return result;
	}

	public List<Invoice> search(Optional<Specification<Invoice>> specification, Optional<Integer> limit, Optional<Integer> offset) {
		String sql;
		// A null Optional and an empty Optional are both treated as having no specification, and
		// fall through to the full table scan below.
		if (specification != null && specification.orElse(null) != null) {
			Specification<Invoice> spec = specification.get();
			sql = null;
			Consumer<PreparedStatement> parameters = it -> {};
			try (PostgresWriter writer = PostgresWriter.create()) {
			// FindBy is the only specification mapped to SQL here. Any other specification leaves
			// sql null and goes through the query path.
			if (spec instanceof Invoice.FindBy) {
				Invoice.FindBy predicate = ((Invoice.FindBy) spec);
				sql = "SELECT it FROM \"StandardRelations\".\"Invoice.FindBy\"(?, ?) it";
				parameters = parameters.andThen(it -> {
					// setInt throws a checked SQLException, which a Consumer cannot throw, so it
					// is wrapped in a RuntimeException.
					try { it.setInt(1, predicate.getStart()); } catch (Exception ex) { throw new RuntimeException(ex); }
				}).andThen(it -> {
					try { it.setInt(2, predicate.getEnd()); } catch (Exception ex) { throw new RuntimeException(ex); }
				});
			}
			if (sql == null) {
				Query<Invoice> query = query(spec);
				// skip is applied before limit, so offset 20 with limit 10 returns items 21 to 30.
				if (offset != null && offset.orElse(null) != null) {
					query = query.skip(offset.get());
				}
				if (limit != null && limit.orElse(null) != null) {
					query = query.limit(limit.get());
				}
				try {
					return query.list();
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
			// LIMIT has to come before OFFSET in the SQL text. Limit 10 and offset 20 append "
			// LIMIT 10 OFFSET 20".
			if (limit != null && limit.orElse(null) != null) { sql += " LIMIT " + Integer.toString(limit.get()); }
			if (offset != null && offset.orElse(null) != null) { sql += " OFFSET " + Integer.toString(offset.get()); }
			try (final PreparedStatement ps = connection.prepareStatement(sql)) {
				parameters.accept(ps);

				ArrayList<Invoice> result = new ArrayList<>();

				return readFromDb(ps, result);
			} catch (SQLException | IOException ex) {
				throw new RuntimeException(ex);
			}
			}
		}
		sql = "SELECT r FROM \"StandardRelations\".\"Invoice_entity\" r";
		if (limit != null && limit.orElse(null) != null) { sql += " LIMIT " + Integer.toString(limit.get()); }
		if (offset != null && offset.orElse(null) != null) { sql += " OFFSET " + Integer.toString(offset.get()); }
		try (final PreparedStatement ps = connection.prepareStatement(sql)) {
			ArrayList<Invoice> result = new ArrayList<>();

			return readFromDb(ps, result);
		} catch (SQLException | IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Rows are returned in the order the database gives, not the order of URIs. A URI with no
	 * matching number produces no entry.
	 */
	public List<Invoice> find(String[] URIs) {
		try (Statement statement = connection.createStatement();
			 PostgresReader reader = PostgresReader.create(locator)) {
			List<Invoice> result = new ArrayList<>(URIs.length);

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT r FROM \"StandardRelations\".\"Invoice_entity\" r WHERE r.\"number\" IN (");
			PostgresWriter.writeSimpleUriList(sb, URIs);
			sb.append(")");
			try (ResultSet rs = statement.executeQuery(sb.toString())) {
				while(rs.next()) {
					reader.process(((PGobject) rs.getObject(1)).getValue());
					result.add(converter.from(reader));
				}
			}
			return result;
		} catch (SQLException | IOException ex) {
			throw new RuntimeException(ex);
		}
	}


	/**
	 * These hooks are static, so the most recent __setupPersist call applies to every repository
	 * instance.
	 */
	private static BiConsumer<Collection<Invoice>, PostgresWriter> insertLoop;
	private static BiConsumer<List<Invoice>, List<Invoice>> updateLoop;
	private static Consumer<Collection<Invoice>> deleteLoop;
	private static Function<Invoice, Invoice> trackChanges;

	public static void __setupPersist(
			BiConsumer<Collection<Invoice>, PostgresWriter> insertLoop
			, BiConsumer<List<Invoice>, List<Invoice>> updateLoop
			, Consumer<Collection<Invoice>> deleteLoop
			, Function<Invoice, Invoice> trackChanges) {
		InvoiceRepository.insertLoop = insertLoop;
		InvoiceRepository.updateLoop = updateLoop;
		InvoiceRepository.deleteLoop = deleteLoop;
		InvoiceRepository.trackChanges = trackChanges;
	}

	private static final String[] EMPTY_URI = new String[0];
	public String[] persist(Collection<Invoice> insert, Collection<Map.Entry<Invoice, Invoice>> update, Collection<Invoice> delete) throws IOException {
		String[] result;
		try (PreparedStatement ps = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"StandardRelations\".\"persist_Invoice\"(?, ?, ?, ?)")) {
			try (PostgresWriter writer = PostgresWriter.create()) {
				if (insert != null && !insert.isEmpty()) {
					// insertLoop runs before serialization, so any changes it makes to the
					// invoices are included in the array sent to the database.
					insertLoop.accept(insert, writer);
					writer.reset();
					PostgresTuple insertTuple = ArrayTuple.create(insert, converter::to);
					PGobject pgo = new PGobject();
					pgo.setType("\"StandardRelations\".\"Invoice_entity\"[]");
					writer.reset();
					insertTuple.buildTuple(writer, false);
					pgo.setValue(writer.toString());
					writer.reset();
					ps.setObject(1, pgo);
					// URIs are collected after serialization, in the insert collection's iteration
					// order, and each inserted invoice is handed to trackChanges.
					result = new String[insert.size()];
					int index = 0;
					for (Invoice it : insert) {
						result[index++] = it.getURI();
						trackChanges.apply(it);
					}
				} else {
					ps.setArray(1, null);
					result = EMPTY_URI;
				}
				if (update != null && !update.isEmpty()) {
					List<Invoice> next = new ArrayList<>(update.size());
					List<Invoice> prev = new ArrayList<>(update.size());
					Map<String, Integer> order = new HashMap<>();
					int i = 0;
					for (Map.Entry<Invoice, Invoice> it : update) {
						// The previous state is the entry's key when it is present, otherwise
						// whatever trackChanges returns for the new value. When both are null, the
						// position is recorded under the invoice's URI so it can be loaded from
						// the database.
						Invoice p = trackChanges.apply(it.getValue());
						if (it.getKey() != null) {
							p = it.getKey();
						}
						prev.add(p);
						if (p == null) {
							order.put(it.getValue().getURI(), i);
						}
						next.add(it.getValue());
						i++;
					}
					if (!order.isEmpty()) {
						// Loaded rows fill the recorded positions. A URI missing from the table
						// leaves null in prev at that position.
						List<Invoice> current = find(order.keySet().toArray(new String[order.size()]));
						for (Invoice it : current) {
							prev.set(order.get(it.getURI()), it);
						}
					}
					// updateLoop sees the paired prev and next lists by index before both are
					// serialized.
					updateLoop.accept(prev, next);

					PostgresTuple prevTuple = ArrayTuple.create(prev, converter::to);
					PostgresTuple nextTuple = ArrayTuple.create(next, converter::to);
					PGobject pgPrev = new PGobject();
					PGobject pgNext = new PGobject();
					pgPrev.setType("\"StandardRelations\".\"Invoice_entity\"[]");
					pgNext.setType("\"StandardRelations\".\"Invoice_entity\"[]");
					// The same writer serializes every array, so it is reset after each toString
					// to keep one array's text out of the next.
					prevTuple.buildTuple(writer, false);
					pgPrev.setValue(writer.toString());
					writer.reset();
					nextTuple.buildTuple(writer, false);
					pgNext.setValue(writer.toString());
					writer.reset();
					ps.setObject(2, pgPrev);
					ps.setObject(3, pgNext);
				} else {
					ps.setArray(2, null);
					ps.setArray(3, null);
				}
				if (delete != null && !delete.isEmpty()) {
					deleteLoop.accept(delete);
					PostgresTuple deleteTuple = ArrayTuple.create(delete, converter::to);
					PGobject pgo = new PGobject();
					pgo.setType("\"StandardRelations\".\"Invoice_entity\"[]");
					deleteTuple.buildTuple(writer, false);
					pgo.setValue(writer.toString());
					ps.setObject(4, pgo);
				} else {
					// An unused slot is bound to SQL NULL, so the function always receives all
					// four parameters.
					ps.setArray(4, null);
				}
				try (ResultSet rs = ps.executeQuery()) {
					// The function returns one row with one text column. Null means success, and
					// any other text is raised as an IOException.
					rs.next();
					String error = rs.getString(1);
					if (error != null) {
						throw new IOException(error);
					}
				}
			}
		} catch (SQLException ex) {
			// SQL failures are wrapped in IOException to match the method's declared exception.
			throw new IOException(ex);
		}
		return result;
	}
}
