/*
 * Converts Post values to and from the Postgres text of the Simple Post_entity record. The
 * constructor keeps the column metadata of that type, records the zero-based positions of id,
 * title and created, and gives every column a skipping reader. configure lets Post install its
 * three field readers. Until configure runs, from still parses but skips every column, so the
 * fields keep their Java defaults. to writes a RecordTuple with one slot per column.
 */
package hr.fenroria.benchmark.Simple.converters;

import hr.fenroria.benchmark.Simple.Post;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;

/**
 * Maps Post to and from the "Simple"."Post_entity" record text.
 */
public class PostConverter implements ObjectConverter<Post> {
	private final ObjectConverter.Reader<Post>[] readers;
	private final int columnCount;
	private final int idIndex;
	private final int titleIndex;
	private final int createdIndex;

	@SuppressWarnings("unchecked")
	public PostConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
		List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "Simple".equals(it.typeSchema) && "Post_entity".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCount = cols.size();
		// A generic element type cannot be used in array creation, so the array is raw and the
		// unchecked warning is suppressed.
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		Optional<ObjectConverter.ColumnInfo> col = cols.stream().filter(c -> "id".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'id' column in Simple Post_entity. Check if DB is in sync");
		// Column order is 1-based; subtracting one gives the array index.
		this.idIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "title".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'title' column in Simple Post_entity. Check if DB is in sync");
		this.titleIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "created".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'created' column in Simple Post_entity. Check if DB is in sync");
		this.createdIndex = col.get().order - 1;
	}

	public void configure(ServiceLocator locator) {
		Post.__configureConverter(readers, idIndex, titleIndex, createdIndex);
	}

	@Override
	public Post from(PostgresReader reader) throws IOException {
		// A top-level record is read at nesting level 0.
		return from(reader, 0);
	}

	@Override
	public PostgresTuple to(final Post value) {
		if (value == null) return null;
		// Slots for unmapped columns stay null.
		PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[idIndex] = IntConverter.toTuple(value.getId());
		tuples[titleIndex] = StringConverter.toTuple(value.getTitle());
		tuples[createdIndex] = DateConverter.toTuple(value.getCreated());
		return RecordTuple.from(tuples);
	}

	@Override
	public Post from(final PostgresReader reader, final int startIndex) throws IOException {
		final int first = reader.read();
		// An empty field at this point yields null instead of a Post.
		if (first == ',' || first == ')') {
			return null;
		}
		// Level 0 gives 1 and other levels double, so a startIndex of 3 gives 6.
		final int mask = startIndex == 0 ? 1 : startIndex << 1;
		reader.read(startIndex);
		Post result = new Post(reader, mask, readers);
		// This call mirrors the one before the fields, and the final read steps past the record.
		reader.read(startIndex);
		reader.read();
		return result;
	}

	/**
	 * A Post's URI is its id alone, with no separator.
	 */
	public static String buildURI(PostgresBuffer buffer, final int id) throws IOException {
		buffer.initBuffer();
		IntConverter.serializeURI(buffer, id);
		return buffer.bufferToString();
	}
}
