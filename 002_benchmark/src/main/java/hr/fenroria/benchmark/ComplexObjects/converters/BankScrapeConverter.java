/*
 * Converts BankScrape to and from Postgres record text for two column layouts, each chosen from
 * the given column list by type name, and builds a record's URI from its id. The constructor finds
 * each of the nine fields in both layouts, stores their zero-based positions and fills every slot
 * with a skip reader. configure then resolves the AccountConverter and has BankScrape install
 * field readers at those positions; it must run before from or to. Reading runs the readers in
 * column order through BankScrape's reader constructor, and writing puts each field's tuple at its
 * position and nests accounts through AccountConverter.
 */
package hr.fenroria.benchmark.ComplexObjects.converters;

import hr.fenroria.benchmark.ComplexObjects.BankScrape;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.HstoreConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;
import org.revenj.postgres.converters.UrlConverter;

/** Maps BankScrape to and from Postgres record text: the "BankScrape_entity" columns and the "-ngs_BankScrape_type-" columns. */
public class BankScrapeConverter implements ObjectConverter<BankScrape> {
	/**
	 * One reader per column of the main layout, by zero-based position; configure replaces the
	 * slots of the known fields.
	 */
	private final ObjectConverter.Reader<BankScrape>[] readers;
	private final ObjectConverter.Reader<BankScrape>[] readersExtended;
	/**
	 * Null until configure runs. The AccountConverter it receives needs its own configure as well,
	 * since its to methods use the TransactionConverter that its configure resolves.
	 */
	private AccountConverter accountsConverter;
	private final int columnCount, columnCountExtended;
	/**
	 * Positions are the column's order minus one, so id at order 1 lands in slot 0.
	 */
	private final int idIndex, accountsIndex, websiteIndex, atIndex, infoIndex, externalIdIndex, rankingIndex, tagsIndex, createdAtIndex;
	private final int extendedIdIndex, extendedAccountsIndex, extendedWebsiteIndex, extendedAtIndex, extendedInfoIndex, extendedExternalIdIndex, extendedRankingIndex, extendedTagsIndex, extendedCreatedAtIndex;

	public BankScrapeConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
		List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "ComplexObjects".equals(it.typeSchema) && "BankScrape_entity".equals(it.typeName))
			.collect(Collectors.toList());
		// columnCount sizes both the readers array and the tuple array in to, so the two always
		// agree.
		this.columnCount = cols.size();
		// A raw Reader array is used because Java can't create arrays of a generic type.
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			// Columns without a reader of their own are skipped, which keeps later fields aligned.
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		// The second layout holds the same fields under the other type name, with its own count
		// and positions.
		List<ObjectConverter.ColumnInfo> colsExtended = columns.stream()
			.filter(it -> "ComplexObjects".equals(it.typeSchema) && "-ngs_BankScrape_type-".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCountExtended = colsExtended.size();
		readersExtended = new Reader[columnCountExtended];
		for (int i = 0; i < readersExtended.length; i++) {
			readersExtended[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		Optional<ObjectConverter.ColumnInfo> col = cols.stream().filter(c -> "id".equals(c.columnName)).findAny();
		// A field missing from a layout stops construction with an IOException that names it.
		if (!col.isPresent()) throw new IOException("Unable to find 'id' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.idIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "id".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'id' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedIdIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "accounts".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'accounts' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.accountsIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "accounts".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'accounts' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedAccountsIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "website".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'website' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.websiteIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "website".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'website' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedWebsiteIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "at".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'at' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.atIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "at".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'at' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedAtIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "info".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'info' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.infoIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "info".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'info' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedInfoIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "externalId".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'externalId' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.externalIdIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "externalId".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'externalId' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedExternalIdIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "ranking".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'ranking' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.rankingIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "ranking".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'ranking' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedRankingIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "tags".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'tags' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.tagsIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "tags".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'tags' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedTagsIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "createdAt".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'createdAt' column in ComplexObjects BankScrape_entity. Check if DB is in sync");
		this.createdAtIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "createdAt".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'createdAt' column in ComplexObjects BankScrape. Check if DB is in sync");
		this.extendedCreatedAtIndex = col.get().order - 1;
	}

	/**
	 * Readers for both layouts get the same AccountConverter; columns beyond the nine fields keep
	 * their skip readers.
	 */
	public void configure(ServiceLocator locator) {
		// Resolved afresh on each configure call.
		accountsConverter = locator.resolve(AccountConverter.class);
		BankScrape.__configureConverter(readers, idIndex, accountsConverter, accountsIndex, websiteIndex, atIndex, infoIndex, externalIdIndex, rankingIndex, tagsIndex, createdAtIndex);
		BankScrape.__configureConverterExtended(readersExtended, extendedIdIndex, accountsConverter, extendedAccountsIndex, extendedWebsiteIndex, extendedAtIndex, extendedInfoIndex, extendedExternalIdIndex, extendedRankingIndex, extendedTagsIndex, extendedCreatedAtIndex);
	}

	@Override
	public BankScrape from(PostgresReader reader) throws IOException {
		// Index 0 marks a top-level record, which the private from turns into ordinal 1.
		return from(reader, 0);
	}

	@Override
	public BankScrape from(final PostgresReader reader, final int startIndex) throws IOException {
		// Shares the private from with fromExtended; only the readers array differs.
		return from(reader, startIndex, readers);
	}

	/**
	 * Uses the second layout's readers, otherwise the same parsing as from.
	 */
	public BankScrape fromExtended(final PostgresReader reader, final int startIndex) throws IOException {
		return from(reader, startIndex, readersExtended);
	}

	private BankScrape from(final PostgresReader reader, final int startIndex, final Reader<BankScrape>[] readers) throws IOException {
		final int first = reader.read();
		// A separator or closing parenthesis right away means the record is null.
		if (first == ',' || first == ')') return null;
		// read(startIndex) runs once before and once after the fields, and read() then takes one
		// more character, so the reader ends past the whole record.
		reader.read(startIndex);
		// Nested fields are read at double the start index, or at 1 for a top-level record: start
		// 1 gives ordinal 2, and start 4 gives 8.
		BankScrape result = new BankScrape(reader, startIndex == 0 ? 1 : startIndex << 1, readers);
		reader.read(startIndex);
		reader.read();
		return result;
	}

	@Override
	public PostgresTuple to(final BankScrape value) {
		if (value == null) return null;
		// Sized by the layout's column count; the slots of columns not written here stay null in
		// the record.
		PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[idIndex] = IntConverter.toTuple(value.getId());
		// Accounts go through AccountConverter.to here and through toExtended in toExtended, so
		// nested records match the outer layout.
		tuples[accountsIndex] = ArrayTuple.create(value.getAccounts(), accountsConverter::to);
		tuples[websiteIndex] = UrlConverter.toTuple(value.getWebsite());
		tuples[atIndex] = TimestampConverter.toTuple(value.getAt());
		tuples[infoIndex] = HstoreConverter.toTuple(value.getInfo());
		tuples[externalIdIndex] = StringConverter.toTuple(value.getExternalId());
		tuples[rankingIndex] = IntConverter.toTuple(value.getRanking());
		tuples[tagsIndex] = ArrayTuple.create(value.getTags(), StringConverter::toTuple);
		tuples[createdAtIndex] = TimestampConverter.toTuple(value.getCreatedAt());
		// RecordTuple.from receives the array in position order, so the record follows the
		// database's column order rather than the order of these assignments.
		return RecordTuple.from(tuples);
	}

	/**
	 * Writes the same fields as to, placed at the second layout's positions.
	 */
	public PostgresTuple toExtended(final BankScrape value) {
		if (value == null) return null;
		PostgresTuple[] tuples = new PostgresTuple[columnCountExtended];
		tuples[extendedIdIndex] = IntConverter.toTuple(value.getId());
		tuples[extendedAccountsIndex] = ArrayTuple.create(value.getAccounts(), accountsConverter::toExtended);
		tuples[extendedWebsiteIndex] = UrlConverter.toTuple(value.getWebsite());
		tuples[extendedAtIndex] = TimestampConverter.toTuple(value.getAt());
		tuples[extendedInfoIndex] = HstoreConverter.toTuple(value.getInfo());
		tuples[extendedExternalIdIndex] = StringConverter.toTuple(value.getExternalId());
		tuples[extendedRankingIndex] = IntConverter.toTuple(value.getRanking());
		tuples[extendedTagsIndex] = ArrayTuple.create(value.getTags(), StringConverter::toTuple);
		tuples[extendedCreatedAtIndex] = TimestampConverter.toTuple(value.getCreatedAt());
		return RecordTuple.from(tuples);
	}

	/**
	 * Builds the URI text from the id alone: it starts the caller's buffer with initBuffer, writes
	 * the id in URI form and returns the buffer's text.
	 */
	public static String buildURI(PostgresBuffer buffer, final int id) throws IOException {
		buffer.initBuffer();
		IntConverter.serializeURI(buffer, id);
		return buffer.bufferToString();
	}
}
