/*
 * Loads and saves Post aggregates over a JDBC connection. Reads go through the QueryProvider when
 * a specification is given, and otherwise through SQL on the Simple Post_entity table. Each
 * returned record text is parsed by the ObjectConverter through a single PostgresReader. persist
 * sends inserts, original and new update pairs, and deletes as record arrays in one call to the
 * persist_Post database function. It runs the static hooks that Post registered before serializing
 * each group.
 */
package hr.fenroria.benchmark.Simple.repositories;

import hr.fenroria.benchmark.Simple.Post;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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

public class PostRepository implements Repository<Post>, PersistableRepository<Post> {
	private final Connection connection;
	private final QueryProvider queryProvider;
	private final ObjectConverter<Post> converter;
	private final ServiceLocator locator;

	public PostRepository(Connection connection, QueryProvider queryProvider, ObjectConverter<Post> converter, ServiceLocator locator) {
		this.connection = connection;
		this.queryProvider = queryProvider;
		this.converter = converter;
		this.locator = locator;
	}

	/**
	 * The anonymous Generic subclass carries the full ObjectConverter<Post> type, so the locator
	 * can resolve that exact converter.
	 */
	public PostRepository(ServiceLocator locator) {
		this(
				locator.resolve(Connection.class),
				locator.resolve(QueryProvider.class),
				(new Generic<ObjectConverter<Post>>() { }).resolve(locator), locator);
	}

	@Override
	public Query<Post> query(Specification<Post> specification) {
		Query<Post> query = queryProvider.query(connection, locator, Post.class);
		if (specification == null) {
			return query;
		}
		return query.filter(specification);
	}

	/**
	 * Each row's first column holds a whole record. Its text is loaded into the one reader and
	 * parsed, and the resulting Post is appended to res, which is then returned.
	 */
	private ArrayList<Post> readFromDb(PreparedStatement ps, ArrayList<Post> res) throws SQLException, IOException {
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
	public List<Post> search(Optional<Specification<Post>> filter, Optional<Integer> limit, Optional<Integer> offset) {
		// A null Optional and an empty one both take the SQL path below. Offset is applied before
		// limit, so offset 10 with limit 5 returns the 11th to 15th matches.
		if (filter != null && filter.orElse(null) != null) {
			// Post has no specification with a SQL form, so every filter goes through the query provider.
			Query<Post> q = query(filter.get());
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
		// A NULL LIMIT or OFFSET leaves that clause out.
		try (PreparedStatement ps = connection.prepareStatement("SELECT r FROM \"Simple\".\"Post_entity\" r LIMIT ? OFFSET ?")) {
			// Typed as INTEGER, so a null still binds as an integer parameter.
			ps.setObject(1, limit != null ? limit.orElse(null) : null, Types.INTEGER);
			ps.setObject(2, offset != null ? offset.orElse(null) : null, Types.INTEGER);
			return readFromDb(ps, new ArrayList<>());
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Post> find(String[] uris) {
		// URIs are sent as text and cast to int[] in SQL, so a non-numeric URI makes the query
		// fail. Rows come back in database order, and ids with no row are simply absent.
		try (PreparedStatement ps = connection.prepareStatement("SELECT r FROM \"Simple\".\"Post_entity\" r WHERE r.\"id\" = ANY(?::int[])")) {
			ps.setArray(1, connection.createArrayOf("varchar", uris));
			return readFromDb(ps, new ArrayList<>(uris.length));
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Set through __setupPersist, which Post's static block calls; because they are static, all
	 * repository instances share them.
	 */
	private static BiConsumer<Collection<Post>, PostgresWriter> insertLoop;
	private static BiConsumer<List<Post>, List<Post>> updateLoop;
	private static Consumer<Collection<Post>> deleteLoop;
	private static Function<Post, Post> trackChanges;

	public static void __setupPersist(
			BiConsumer<Collection<Post>, PostgresWriter> insertLoop,
			BiConsumer<List<Post>, List<Post>> updateLoop,
			Consumer<Collection<Post>> deleteLoop,
			Function<Post, Post> trackChanges) {
		PostRepository.insertLoop = insertLoop;
		PostRepository.updateLoop = updateLoop;
		PostRepository.deleteLoop = deleteLoop;
		PostRepository.trackChanges = trackChanges;
	}

	private static final String[] EMPTY_URI = new String[0];

	public String[] persist(
			final Collection<Post> insert,
			final Collection<Map.Entry<Post, Post>> update,
			final Collection<Post> delete) throws IOException {
		try (PreparedStatement ps = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"Simple\".\"persist_Post\"(?, ?, ?, ?)")) {
			String[] insertedUris;
			try (PostgresWriter writer = PostgresWriter.create()) {
				if (insert != null && !insert.isEmpty()) {
					// Runs before serialization, so the URIs assigned from id are both stored and
					// returned. The hook uses the writer as a buffer, which is why the writer is
					// reset afterwards.
					insertLoop.accept(insert, writer);
					writer.reset();
					PostgresTuple tuple = ArrayTuple.create(insert, converter::to);
					PGobject array = new PGobject();
					array.setType("\"Simple\".\"Post_entity\"[]");
					tuple.buildTuple(writer, false);
					array.setValue(writer.toString());
					writer.reset();
					ps.setObject(1, array);
					// URIs are returned in the insert collection's iteration order, and each
					// inserted item gets a fresh snapshot for later updates.
					insertedUris = new String[insert.size()];
					int index = 0;
					for (Post item : insert) {
						insertedUris[index++] = item.getURI();
						trackChanges.apply(item);
					}
				} else {
					// Any group that is absent is sent as SQL NULL.
					ps.setArray(1, null);
					insertedUris = EMPTY_URI;
				}
				if (update != null && !update.isEmpty()) {
					// origs and news stay parallel: position i in each belongs to the same update
					// entry.
					List<Post> origs = new ArrayList<>(update.size());
					List<Post> news = new ArrayList<>(update.size());
					Map<String, Integer> notTracked = new HashMap<>();
					int uIndex = 0;
					for (Map.Entry<Post, Post> tuple : update) {
						// Original: the entry key, else the tracked snapshot, else the database row.
						Post modified = trackChanges.apply(tuple.getValue());
						if (tuple.getKey() != null) {
							modified = tuple.getKey();
						}
						origs.add(modified);
						if (modified == null) {
							// Records the position of each entry whose original must come from the
							// database, keyed by URI.
							notTracked.put(tuple.getValue().getURI(), uIndex);
						}
						news.add(tuple.getValue());
						uIndex++;
					}
					if (!notTracked.isEmpty()) {
						// find returns rows in any order, so the map puts each one back at its
						// entry's position. An id with no row leaves null there, and if one URI
						// appears twice untracked, only its last position is filled.
						for (Post f : find(notTracked.keySet().toArray(new String[notTracked.size()]))) {
							origs.set(notTracked.get(f.getURI()), f);
						}
					}
					// Runs after the gaps are filled, so it sees the final originals.
					updateLoop.accept(origs, news);
					PostgresTuple origArray = ArrayTuple.create(origs, converter::to);
					PostgresTuple newArray = ArrayTuple.create(news, converter::to);
					PGobject origObject = new PGobject();
					PGobject newObject = new PGobject();
					origObject.setType("\"Simple\".\"Post_entity\"[]");
					newObject.setType("\"Simple\".\"Post_entity\"[]");
					// Both arrays share one writer, which is reset after each so the two texts
					// stay separate.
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
					// Deleted values are sent as whole records, not just their ids.
					deleteLoop.accept(delete);
					PostgresTuple deleteArray = ArrayTuple.create(delete, converter::to);
					PGobject deleteObject = new PGobject();
					deleteObject.setType("\"Simple\".\"Post_entity\"[]");
					deleteArray.buildTuple(writer, false);
					deleteObject.setValue(writer.toString());
					ps.setObject(4, deleteObject);
				} else {
					ps.setArray(4, null);
				}
				try (ResultSet rs = ps.executeQuery()) {
					// One row: NULL on success, else an error text.
					rs.next();
					String error = rs.getString(1);
					if (error != null) {
						// The database's error text becomes the IOException message, and JDBC
						// failures are wrapped as IOException too.
						throw new IOException(error);
					}
				}
			}
			return insertedUris;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
