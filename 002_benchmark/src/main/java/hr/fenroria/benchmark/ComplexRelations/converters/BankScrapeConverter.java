/*
 * Converts BankScrape objects to and from PostgreSQL's text record form for two column layouts:
 * the BankScrape_entity table and the "-ngs_BankScrape_type-" composite type, called the extended
 * layout. The constructor finds the zero-based position of each of the nine fields in both layouts
 * from the column metadata. It throws IOException when any field is missing. configure must run
 * before any read or write, because it resolves the AccountConverter used for nested accounts and
 * hands the reader arrays and indices to BankScrape. Writing places each field's tuple at its
 * column position. Reading checks for a null record, derives a mask from the start index and lets
 * the BankScrape constructor consume the fields.
 */
package hr.fenroria.benchmark.ComplexRelations.converters;

import hr.fenroria.benchmark.ComplexRelations.BankScrape;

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

public class BankScrapeConverter implements ObjectConverter<BankScrape> {
    /**
     * One reader per BankScrape_entity column, indexed by zero-based column position; the array
     * length equals columnCount.
     */
    private final ObjectConverter.Reader<BankScrape>[] readers;
    /**
     * Same as readers, but sized and indexed for the extended layout's columns.
     */
    private final ObjectConverter.Reader<BankScrape>[] readersExtended;

	
	/**
	 * Stays null until configure runs. The bound method references in to and toExtended are
	 * evaluated on it, so calling either before configure throws NullPointerException.
	 */
	private AccountConverter accountsConverter;

    public BankScrapeConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
				// Only columns whose schema and type name both match are kept, so columnCount
				// counts this layout's columns alone, including any the converter does not name.
				List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "ComplexRelations".equals(it.typeSchema) && "BankScrape_entity".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCount = cols.size();
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			// Every slot starts as a reader that only skips its column's text, so the parser stays
			// aligned even over columns that no field maps to.
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
				List<ObjectConverter.ColumnInfo> colsExtended = columns.stream()
			.filter(it -> "ComplexRelations".equals(it.typeSchema) && "-ngs_BankScrape_type-".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCountExtended = colsExtended.size();
		readersExtended = new Reader[columnCountExtended];
		for (int i = 0; i < readersExtended.length; i++) {
			readersExtended[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		
        // findAny returns an empty Optional when no column has the name, which triggers the
        // IOException below; this check repeats for each field in both layouts.
        Optional<ObjectConverter.ColumnInfo> col = cols
				.stream()
				.filter(c -> "id".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'id' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        // Column order is 1-based while the arrays are 0-based, so a column with order 3 lands in
        // slot 2.
        this.idIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "id".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'id' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedIdIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "accounts".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'accounts' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.accountsIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "accounts".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'accounts' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedAccountsIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "website".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'website' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.websiteIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "website".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'website' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedWebsiteIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "at".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'at' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.atIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "at".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'at' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedAtIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "info".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'info' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.infoIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "info".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'info' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedInfoIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "externalId".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'externalId' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.externalIdIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "externalId".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'externalId' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedExternalIdIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "ranking".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'ranking' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.rankingIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "ranking".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'ranking' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedRankingIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "tags".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'tags' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.tagsIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "tags".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'tags' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedTagsIndex = col.get().order - 1;
		col = cols
				.stream()
				.filter(c -> "createdAt".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'createdAt' column in ComplexRelations BankScrape_entity. Check if DB is in sync");
        this.createdAtIndex = col.get().order - 1;
        col = colsExtended
				.stream()
				.filter(c -> "createdAt".equals(c.columnName))
				.findAny();
		if (!col.isPresent())
			throw new IOException("Unable to find 'createdAt' column in ComplexRelations BankScrape. Check if DB is in sync");
        this.extendedCreatedAtIndex = col.get().order - 1;
	}

    public void configure(ServiceLocator locator) {
						accountsConverter = locator.resolve(AccountConverter.class);
		// The readers arrays are passed by reference together with every field index and the
		// account converter. Until this call, each entry only skips its column.
		BankScrape.__configureConverter(readers, idIndex, accountsConverter, accountsIndex, websiteIndex, atIndex, infoIndex, externalIdIndex, rankingIndex, tagsIndex, createdAtIndex);
		BankScrape.__configureConverterExtended(readersExtended, extendedIdIndex, accountsConverter, extendedAccountsIndex, extendedWebsiteIndex, extendedAtIndex, extendedInfoIndex, extendedExternalIdIndex, extendedRankingIndex, extendedTagsIndex, extendedCreatedAtIndex);
    }

    public String getDbName() {
        // Both names are double-quoted, so PostgreSQL keeps their mixed case instead of folding
        // them to lower case.
        return "\"ComplexRelations\".\"BankScrape_entity\"";
    }

    @Override
    public BankScrape from(PostgresReader reader) throws IOException {
        return from(reader, 0);
    }

    private BankScrape from(final PostgresReader reader, final int startIndex, final int mask, final Reader<BankScrape>[] readers) throws IOException {
        // The same reader.read(startIndex) call comes before and after the BankScrape constructor.
        // The constructor reads the fields, using the given mask and reader array.
        reader.read(startIndex);
        BankScrape result = new BankScrape(reader, mask, readers);
        reader.read(startIndex);
        return result;
    }

    @Override
    public PostgresTuple to(final BankScrape value) {
        if (value == null) return null;
        // Slots are filled by column position rather than by field order. Any column in this
        // layout that none of the nine fields maps to keeps a null tuple.
        PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[idIndex] = IntConverter.toTuple(value.getId());
		// Each account becomes a nested record through the account converter's plain layout; this
		// line dereferences accountsConverter, so configure must have run.
		tuples[accountsIndex] = ArrayTuple.create(value.getAccounts(), accountsConverter::to);
		tuples[websiteIndex] = UrlConverter.toTuple(value.getWebsite());
		tuples[atIndex] = TimestampConverter.toTuple(value.getAt());
		tuples[infoIndex] = HstoreConverter.toTuple(value.getInfo());
		tuples[externalIdIndex] = StringConverter.toTuple(value.getExternalId());
		tuples[rankingIndex] = IntConverter.toTuple(value.getRanking());
		// Each tag string becomes its own tuple inside an array tuple.
		tuples[tagsIndex] = ArrayTuple.create(value.getTags(), StringConverter::toTuple);
		tuples[createdAtIndex] = TimestampConverter.toTuple(value.getCreatedAt());

        return RecordTuple.from(tuples);
    }

    @Override
    public BankScrape from(final PostgresReader reader, final int startIndex) throws IOException {
        // The first character decides whether a record follows at all.
        final int first = reader.read();
        // a separator or closing parenthesis right away means the record is null
        if (first == ',' || first == ')') {
            return null;
        }
        // Doubles the start index into the mask, so startIndex 0 gives 1, startIndex 2 gives 4 and
        // startIndex 3 gives 6.
        int mask;
        if (startIndex == 0) {
            mask = 1;
        } else {
            mask = startIndex << 1;
        }
        BankScrape result = from(reader, startIndex, mask, readers);
        // Consumes the single character that follows the record.
        reader.read();
        return result;
    }

    /**
     * Unlike from(reader, startIndex), this overload does no null check and reads no trailing
     * character, and it takes the mask as given; the caller handles both.
     */
    public BankScrape from(final PostgresReader reader, final int startIndex, final int mask) throws IOException {
        return from(reader, startIndex, mask, readers);
    }

    /**
     * Column totals and zero-based field positions for both layouts, all fixed by the constructor
     * and used as array slots when reading and writing.
     */
    private final int columnCount;
    private final int columnCountExtended;
    private final int idIndex;
	private final int extendedIdIndex;
	private final int accountsIndex;
	private final int extendedAccountsIndex;
	private final int websiteIndex;
	private final int extendedWebsiteIndex;
	private final int atIndex;
	private final int extendedAtIndex;
	private final int infoIndex;
	private final int extendedInfoIndex;
	private final int externalIdIndex;
	private final int extendedExternalIdIndex;
	private final int rankingIndex;
	private final int extendedRankingIndex;
	private final int tagsIndex;
	private final int extendedTagsIndex;
	private final int createdAtIndex;
	private final int extendedCreatedAtIndex;
	
    public PostgresTuple toExtended(final BankScrape value) {
        if (value == null) return null;
        PostgresTuple[] tuples = new PostgresTuple[columnCountExtended];
		tuples[extendedIdIndex] = IntConverter.toTuple(value.getId());
		// Same as to, except nested accounts are written in the account converter's extended
		// layout.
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
     * Mirrors from(reader, startIndex), including the null check, the mask rule and the trailing
     * read, but parses through the extended readers.
     */
    public BankScrape fromExtended(final PostgresReader reader, final int startIndex) throws IOException {
        final int first = reader.read();
        if (first == ',' || first == ')') {
            return null;
        }
        int mask;
        if (startIndex == 0) {
            mask = 1;
        } else {
            mask = startIndex << 1;
        }
        BankScrape result = from(reader, startIndex, mask, readersExtended);
        reader.read();
        return result;
    }

    /**
     * Extended counterpart of from(reader, startIndex, mask), with the same lack of null check and
     * trailing read.
     */
    public BankScrape fromExtended(final PostgresReader reader, final int startIndex, final int mask) throws IOException {
        return from(reader, startIndex, mask, readersExtended);
    }

    /**
     * Builds the identifier string from the id alone, reusing the caller's buffer after resetting
     * it with initBuffer.
     */
    public static String buildURI(PostgresBuffer buffer, final int id) throws IOException {
        buffer.initBuffer();
        IntConverter.serializeURI(buffer, id);
        return buffer.bufferToString();
    }

}
