/*
 * Loads and saves Invoice rows in PostgreSQL through the revenj Repository and
 * PersistableRepository contracts, sharing one JDBC connection, converter and locator across all
 * calls. Reads go through query, which wraps a provider Query, or through search and find, which
 * run SQL and turn each row's composite text into an Invoice via PostgresReader and the converter.
 * Writes serialize invoices into composite or array text with PostgresWriter and call the database
 * functions persist_Invoice, insert_Invoice or update_Invoice. The static hooks installed by
 * __setupPersist are shared by every instance; persist and update call trackChanges without a null
 * check, so __setupPersist has to run before them.
 */
package hr.fenroria.benchmark.StandardObjects.repositories;

import hr.fenroria.benchmark.StandardObjects.Invoice;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
	 * The anonymous Generic subclass keeps the full type argument ObjectConverter<Invoice> at
	 * runtime so the locator can resolve the converter by that parameterized type.
	 */
	public InvoiceRepository(ServiceLocator locator) {
		this(locator.resolve(Connection.class),
				locator.resolve(QueryProvider.class),
				new Generic<ObjectConverter<Invoice>>() { }.resolve(locator),
				locator);
	}

	@Override
	public Query<Invoice> query(Specification<Invoice> specification) {
		Query<Invoice> query = queryProvider.query(connection, locator, Invoice.class);
		// A null specification yields the unfiltered query over every invoice.
		if (specification == null) {
			return query;
		}
		// FindBy becomes an inclusive version range; for start 10 and end 20, versions 10 through
		// 20 pass, and if start exceeds end nothing matches. The bounds are copied to locals so
		// the lambda captures plain ints, and the intersection cast makes the lambda Serializable.
		if (specification instanceof Invoice.FindBy) {
			final Invoice.FindBy predicate = ((Invoice.FindBy)specification);
			final int predicateStart = predicate.getStart();
			final int predicateEnd = predicate.getEnd();
			return query
				.filter((Specification<Invoice> & Serializable) o -> o.getVersion() >= predicateStart
					&& o.getVersion() <= predicateEnd);
		}
		return query.filter(specification);
	}

	/**
	 * One reader is reused for every row: the first column holds a PGobject whose text the reader
	 * parses before the converter builds the Invoice. Rows are appended to the caller's list,
	 * which is also returned.
	 */
	private ArrayList<Invoice> readFromDb(PreparedStatement statement, ArrayList<Invoice> result) throws SQLException, IOException {
		try(ResultSet rs = statement.executeQuery()) {
			try(PostgresReader reader = PostgresReader.create(locator)) {
				while(rs.next()) {
					reader.process(((PGobject)rs.getObject(1)).getValue());
					result.add(converter.from(reader));
				}
			}
		}
		return result;
	}

	@Override
	public List<Invoice> search(Optional<Specification<Invoice>> specification, Optional<Integer> limit, Optional<Integer> offset) {
		// A null Optional or an empty one both fall to the else branch, which reads the whole
		// entity table.
		if(specification != null && specification.orElse(null) != null) {
			Specification<Invoice> filter = specification.get();
			// Starts as a no-op; each recognized specification chains its own parameter binders
			// onto it.
			Consumer<PreparedStatement> prepare = s -> {
			};
			// Stays null for any specification other than FindBy, which sends the call to the
			// query fallback below.
			String sql = null;
			try(PostgresWriter writer = PostgresWriter.create()) {
				if(filter instanceof Invoice.FindBy) {
					final Invoice.FindBy predicate = ((Invoice.FindBy)filter);
					sql = "SELECT it FROM \"StandardObjects\".\"Invoice.FindBy\"(?, ?) it";
					prepare = prepare.andThen(s -> {
						// Consumer cannot throw checked exceptions, so the SQLException from
						// binding is wrapped in a RuntimeException.
						try { s.setInt(1, predicate.getStart()); } 
						catch(Exception io) { throw new RuntimeException(io); }
					}).andThen(s -> {
						try { s.setInt(2, predicate.getEnd()); } 
						catch(Exception io) { throw new RuntimeException(io); }
					});
				}
				if(sql != null) {
					// Limit and offset are appended as integer text; limit 5 and offset 10 give
					// "... LIMIT 5 OFFSET 10".
					if(limit != null && limit.orElse(null) != null) {
						sql += " LIMIT " + Integer.toString(limit.get());
					}
					if(offset != null && offset.orElse(null) != null) {
						sql += " OFFSET " + Integer.toString(offset.get());
					}
					try(PreparedStatement statement = connection.prepareStatement(sql)) {
						prepare.accept(statement);
						return readFromDb(statement, new ArrayList<>());
					} catch(SQLException | IOException e) {
						throw new RuntimeException(e);
					}
				}
				// The fallback applies skip before limit, so offset 10 and limit 5 return the 11th
				// through 15th matches.
				Query<Invoice> query = query(filter);
				if(offset != null && offset.orElse(null) != null) {
					query = query.skip(offset.get());
				}
				if(limit != null && limit.orElse(null) != null) {
					query = query.limit(limit.get());
				}
				try {
					return query.list();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			// Without a specification every row of the entity table is read, with the same LIMIT
			// and OFFSET handling.
			String sql = "SELECT r FROM \"StandardObjects\".\"Invoice_entity\" r";
			if(limit != null && limit.orElse(null) != null) {
				sql += " LIMIT " + Integer.toString(limit.get());
			}
			if(offset != null && offset.orElse(null) != null) {
				sql += " OFFSET " + Integer.toString(offset.get());
			}
			try(PreparedStatement statement = connection.prepareStatement(sql)) {
				return readFromDb(statement, new ArrayList<>());
			} catch(SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public List<Invoice> find(String[] uris) {
		// Matches the given URIs against the "number" column in one IN list; the result follows
		// the database's row order, not the order of uris, and URIs with no row are simply absent.
		try(Statement statement = connection.createStatement()) {
			try(PostgresReader reader = PostgresReader.create(locator)) {
				ArrayList<Invoice> result = new ArrayList<>(uris.length);
				StringBuilder sb = new StringBuilder();
                                sb.append("SELECT r FROM \"StandardObjects\".\"Invoice_entity\" r WHERE r.\"number\" IN (");
				PostgresWriter.writeSimpleUriList(sb, uris);
                                sb.append(")");
				try(ResultSet rs = statement.executeQuery(sb.toString())) {
					while(rs.next()) {
						reader.process(((PGobject)rs.getObject(1)).getValue());
						result.add(converter.from(reader));
					}
				}
				return result;
			}
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hooks shared by every instance and set only by __setupPersist.
	 */
	private static BiConsumer<Collection<Invoice>, PostgresWriter> insertLoop;
	private static BiConsumer<List<Invoice>, List<Invoice>> updateLoop;
	private static Consumer<Collection<Invoice>> deleteLoop;
	private static Function<Invoice, Invoice> trackChanges;

	public static void __setupPersist(
			BiConsumer<Collection<Invoice>, PostgresWriter> insertLoop,
			BiConsumer<List<Invoice>, List<Invoice>> updateLoop,
			Consumer<Collection<Invoice>> deleteLoop,
			Function<Invoice, Invoice> trackChanges) {
		InvoiceRepository.insertLoop = insertLoop;
		InvoiceRepository.updateLoop = updateLoop;
		InvoiceRepository.deleteLoop = deleteLoop;
		InvoiceRepository.trackChanges = trackChanges;
	}

	/**
	 * Returned when nothing is inserted, so callers get an empty array rather than null.
	 */
	private static final String[] EMPTY_URI = new String[0];

	@Override
	public String[] persist(Collection<Invoice> inserting, Collection<Map.Entry<Invoice, Invoice>> updating, Collection<Invoice> deleting) throws IOException {
		// The database function takes four arrays: inserts, previous versions, new versions and
		// deletes; an empty or null group is bound as a SQL null.
		try(PreparedStatement statement = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"StandardObjects\".\"persist_Invoice\"(?, ?, ?, ?)")) {
			try(PostgresWriter writer = PostgresWriter.create()) {
				String[] result;
				if (inserting != null && !inserting.isEmpty()) {
					// The hook gets the items and the writer before serialization, so the writer
					// is reset afterwards to drop anything it wrote.
					insertLoop.accept(inserting, writer);
					writer.reset();
					PostgresTuple tuple = ArrayTuple.create(inserting, converter::to);
					PGobject gobject = new PGobject();
					gobject.setType("\"StandardObjects\".\"Invoice_entity\"[]");
					writer.reset();
					tuple.buildTuple(writer, false);
					gobject.setValue(writer.toString());
					writer.reset();
					statement.setObject(1, gobject);
					// URIs are read after insertLoop has run and in the iteration order of
					// inserting, and each inserted item is passed to trackChanges.
					result = new String[inserting.size()];
					int index = 0;
					for (Invoice it : inserting) {
						result[index++] = it.getURI();
						trackChanges.apply(it);
					}
				} else {
					statement.setArray(1, null);
					result = EMPTY_URI;
				}
				if (updating != null && !updating.isEmpty()) {
					List<Invoice> prev = new ArrayList<>(updating.size());
					List<Invoice> next = new ArrayList<>(updating.size());
					Map<String, Integer> indexes = new HashMap<>();
					int index = 0;
					// The previous version is the entry key when given, otherwise what
					// trackChanges returns for the new value; when both are null, the position is
					// recorded by URI for a database lookup.
					for (Map.Entry<Invoice, Invoice> i : updating) {
						Invoice p = trackChanges.apply(i.getValue());
						if (i.getKey() != null) {
							p = i.getKey();
						}
						prev.add(p);
						if (p == null) {
							indexes.put(i.getValue().getURI(), index);
						}
						next.add(i.getValue());
						index++;
					}
					// Example: three pairs where only the second lacks a previous version give
					// indexes {uri2 → 1}; find loads that invoice and prev.set(1, ...) fills the
					// gap. A URI with no row leaves null in prev.
					if (!indexes.isEmpty()) {
						List<Invoice> prevDbVersion = find(indexes.keySet().toArray(new String[indexes.size()]));
						for (Invoice it : prevDbVersion) {
							prev.set(indexes.get(it.getURI()), it);
						}
					}
					// updateLoop sees both lists before serialization, so any changes it makes
					// reach the database.
					updateLoop.accept(prev, next);
					PostgresTuple prevTuple = ArrayTuple.create(prev, converter::to);
					PostgresTuple nextTuple = ArrayTuple.create(next, converter::to);
					PGobject pgPrev = new PGobject();
					PGobject pgNext = new PGobject();
					pgPrev.setType("\"StandardObjects\".\"Invoice_entity\"[]");
					pgNext.setType("\"StandardObjects\".\"Invoice_entity\"[]");
					// The writer accumulates text, so it is reset after each tuple to keep the
					// previous and next arrays separate.
					prevTuple.buildTuple(writer, false);
					pgPrev.setValue(writer.toString());
					writer.reset();
					nextTuple.buildTuple(writer, false);
					pgNext.setValue(writer.toString());
					writer.reset();
					statement.setObject(2, pgPrev);
					statement.setObject(3, pgNext);
				} else {
					statement.setArray(2, null);
					statement.setArray(3, null);
				}
				if (deleting != null && !deleting.isEmpty()) {
					deleteLoop.accept(deleting);
					PostgresTuple tuple = ArrayTuple.create(deleting, converter::to);
					PGobject gobject = new PGobject();
					gobject.setType("\"StandardObjects\".\"Invoice_entity\"[]");
					// The writer was reset after any earlier group, so only the deleted rows are
					// written here.
					tuple.buildTuple(writer, false);
					gobject.setValue(writer.toString());
					statement.setObject(4, gobject);
				} else {
					statement.setArray(4, null);
				}

				// The function returns one row whose first column is null on success; any text
				// there is thrown as an IOException, and SQLExceptions are wrapped the same way.
				try (ResultSet rs = statement.executeQuery()) {
					rs.next();
					String errorMessage = rs.getString(1);
					if (errorMessage != null) {
						throw new IOException(errorMessage);
					}
				}

				return result;
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String insert(Invoice item) throws IOException {
		// The single item is wrapped in ARRAY[?]; unlike in persist, insertLoop is skipped when it
		// is null.
		try(PreparedStatement statement = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"StandardObjects\".\"insert_Invoice\"(ARRAY[?])")) {
			try(PostgresWriter writer = PostgresWriter.create()) {
				final Collection<Invoice> list = Collections.singletonList(item);
				if (insertLoop != null) {
					insertLoop.accept(list, writer);
				}
				writer.reset();
				PostgresTuple tuple = converter.to(item);
				PGobject gobject = new PGobject();
				gobject.setType("\"StandardObjects\".\"Invoice_entity\"");
				writer.reset();
				tuple.buildTuple(writer, false);
				gobject.setValue(writer.toString());
				statement.setObject(1, gobject);
				// trackChanges runs only after the statement executes, and the item's URI is
				// returned; no error row is read here.
				statement.execute();
				trackChanges.apply(item);
				return item.getURI();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void update(Invoice oldItem, Invoice newItem) throws IOException {
		try(PreparedStatement statement = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"StandardObjects\".\"update_Invoice\"(ARRAY[?], ARRAY[?])")) {
			try(PostgresWriter writer = PostgresWriter.create()) {
				// The previous version is oldItem when given, else what trackChanges returns for
				// newItem, else the row loaded by newItem's URI; trackChanges is applied to
				// newItem in every case.
				if (oldItem == null) {
					oldItem = trackChanges.apply(newItem);
				} else {
					trackChanges.apply(newItem);
				}
				if(oldItem == null) {
					oldItem = find(newItem.getURI()).get();
				}
				final List<Invoice> prev = Collections.singletonList(oldItem);
				final List<Invoice> next = Collections.singletonList(newItem);
				// updateLoop runs only when set, and before the tuples are built, so its changes
				// are serialized.
				if(updateLoop != null) {
					updateLoop.accept(prev, next);
				}
				PostgresTuple tuplePrev = converter.to(oldItem);
				PostgresTuple tupleNext = converter.to(newItem);
				PGobject gobjectPrev = new PGobject();
				PGobject gobjectNext = new PGobject();
				gobjectPrev.setType("\"StandardObjects\".\"Invoice_entity\"");
				gobjectNext.setType("\"StandardObjects\".\"Invoice_entity\"");
				tuplePrev.buildTuple(writer, false);
				gobjectPrev.setValue(writer.toString());
				writer.reset();
				tupleNext.buildTuple(writer, false);
				gobjectNext.setValue(writer.toString());
				statement.setObject(1, gobjectPrev);
				statement.setObject(2, gobjectNext);

				// The same one-row error check as in persist: non-null text in the first column
				// becomes an IOException.
				try (ResultSet rs = statement.executeQuery()) {
					rs.next();
					String errorMessage = rs.getString(1);
					if (errorMessage != null) {
						throw new IOException(errorMessage);
					}
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
