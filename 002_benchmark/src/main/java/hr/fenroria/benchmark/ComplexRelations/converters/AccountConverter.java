/*
 * Maps ComplexRelations Account between Postgres record text and Java objects, in two column
 * layouts: a table row and the composite type. The constructor keeps one filtered column list per
 * layout, fills a reader array of each size with skipping readers, and finds all seven field
 * columns in both, failing with IOException if any is absent. configure resolves the Transaction
 * converter and has Account overwrite the field slots of both arrays. from and fromExtended then
 * differ only in which array the shared parser runs, and to and toExtended build a record tuple
 * sized to their layout. buildURI joins the two keys and also serves BankScrape's keying and
 * Account's reading constructor.
 */
package hr.fenroria.benchmark.ComplexRelations.converters;

import hr.fenroria.benchmark.ComplexRelations.Account;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;

/** Maps Account to and from Postgres record text: the "Account_entity" columns and the "-ngs_Account_type-" columns. */
public class AccountConverter implements ObjectConverter<Account> {
	/**
	 * Readers for the Account_entity layout, indexed by column order minus one.
	 */
	private final ObjectConverter.Reader<Account>[] readers;
	/**
	 * Readers for the second layout; same fields, different slot positions and possibly a
	 * different column count.
	 */
	private final ObjectConverter.Reader<Account>[] readersExtended;
	/**
	 * Set by configure and used both by the transactions readers and by to and toExtended, so
	 * neither works before configure.
	 */
	private TransactionConverter transactionsConverter;
	private final int columnCount, columnCountExtended;
	/**
	 * Slot indices in the first layout, each being the column's 1-based order minus one.
	 */
	private final int BankScrapeidIndex, IndexIndex, balanceIndex, numberIndex, nameIndex, notesIndex, transactionsIndex;
	/**
	 * The same seven fields located in the second layout.
	 */
	private final int extendedBankScrapeidIndex, extendedIndexIndex, extendedBalanceIndex, extendedNumberIndex, extendedNameIndex, extendedNotesIndex, extendedTransactionsIndex;

	public AccountConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
		List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "ComplexRelations".equals(it.typeSchema) && "Account_entity".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCount = cols.size();
		// Every column starts with a skipping reader, so columns outside the seven fields are
		// passed over without losing position.
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			// Columns without a reader of their own are skipped, which keeps later fields aligned.
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		List<ObjectConverter.ColumnInfo> colsExtended = columns.stream()
			.filter(it -> "ComplexRelations".equals(it.typeSchema) && "-ngs_Account_type-".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCountExtended = colsExtended.size();
		readersExtended = new Reader[columnCountExtended];
		for (int i = 0; i < readersExtended.length; i++) {
			readersExtended[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		// Each field is looked up in both layouts in turn; a column missing from either one stops
		// construction with an IOException.
		Optional<ObjectConverter.ColumnInfo> col = cols.stream().filter(c -> "BankScrapeid".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'BankScrapeid' column in ComplexRelations Account_entity. Check if DB is in sync");
		// A BankScrapeid column with order 1 maps to slot 0.
		this.BankScrapeidIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "BankScrapeid".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'BankScrapeid' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedBankScrapeidIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "Index".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'Index' column in ComplexRelations Account_entity. Check if DB is in sync");
		this.IndexIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "Index".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'Index' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedIndexIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "balance".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'balance' column in ComplexRelations Account_entity. Check if DB is in sync");
		this.balanceIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "balance".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'balance' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedBalanceIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "number".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'number' column in ComplexRelations Account_entity. Check if DB is in sync");
		this.numberIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "number".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'number' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedNumberIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "name".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'name' column in ComplexRelations Account_entity. Check if DB is in sync");
		this.nameIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "name".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'name' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedNameIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "notes".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'notes' column in ComplexRelations Account_entity. Check if DB is in sync");
		this.notesIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "notes".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'notes' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedNotesIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "transactions".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'transactions' column in ComplexRelations Account_entity. Check if DB is in sync");
		this.transactionsIndex = col.get().order - 1;
		col = colsExtended.stream().filter(c -> "transactions".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'transactions' column in ComplexRelations Account. Check if DB is in sync");
		this.extendedTransactionsIndex = col.get().order - 1;
	}

	public void configure(ServiceLocator locator) {
		transactionsConverter = locator.resolve(TransactionConverter.class);
		// Both arrays get the same field readers at their own indices; all other slots keep
		// skipping.
		Account.__configureConverter(readers, BankScrapeidIndex, IndexIndex, balanceIndex, numberIndex, nameIndex, notesIndex, transactionsConverter, transactionsIndex);
		Account.__configureConverterExtended(readersExtended, extendedBankScrapeidIndex, extendedIndexIndex, extendedBalanceIndex, extendedNumberIndex, extendedNameIndex, extendedNotesIndex, transactionsConverter, extendedTransactionsIndex);
	}

	@Override
	public Account from(PostgresReader reader) throws IOException {
		return from(reader, 0);
	}

	@Override
	public Account from(final PostgresReader reader, final int startIndex) throws IOException {
		// The plain entry points use the Account_entity readers.
		return from(reader, startIndex, readers);
	}

	public Account fromExtended(final PostgresReader reader, final int startIndex) throws IOException {
		// Used as the account parser by BankScrape's extended configuration.
		return from(reader, startIndex, readersExtended);
	}

	private Account from(final PostgresReader reader, final int startIndex, final Reader<Account>[] readers) throws IOException {
		final int first = reader.read();
		// A separator or closing parenthesis right away means the record is null.
		if (first == ',' || first == ')') return null;
		reader.read(startIndex);
		// The nesting ordinal is 1 at top level and double the start index below it, so a start
		// index of 3 gives 6.
		Account result = new Account(reader, startIndex == 0 ? 1 : startIndex << 1, readers);
		reader.read(startIndex);
		reader.read();
		return result;
	}

	@Override
	public PostgresTuple to(final Account value) {
		if (value == null) return null;
		// Sized to the first layout; fields go to their column slots, and extra columns stay null.
		PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[BankScrapeidIndex] = IntConverter.toTuple(value.getBankScrapeid());
		tuples[IndexIndex] = IntConverter.toTuple(value.getIndex());
		tuples[balanceIndex] = DecimalConverter.toTuple(value.getBalance());
		tuples[numberIndex] = StringConverter.toTuple(value.getNumber());
		tuples[nameIndex] = StringConverter.toTuple(value.getName());
		tuples[notesIndex] = StringConverter.toTuple(value.getNotes());
		// Each transaction is turned into a tuple by the resolved TransactionConverter and
		// collected into an array tuple.
		tuples[transactionsIndex] = ArrayTuple.create(value.getTransactions(), transactionsConverter::to);
		return RecordTuple.from(tuples);
	}

	public PostgresTuple toExtended(final Account value) {
		if (value == null) return null;
		// Same values as to, but placed at the second layout's indices and sized to its column
		// count.
		PostgresTuple[] tuples = new PostgresTuple[columnCountExtended];
		tuples[extendedBankScrapeidIndex] = IntConverter.toTuple(value.getBankScrapeid());
		tuples[extendedIndexIndex] = IntConverter.toTuple(value.getIndex());
		tuples[extendedBalanceIndex] = DecimalConverter.toTuple(value.getBalance());
		tuples[extendedNumberIndex] = StringConverter.toTuple(value.getNumber());
		tuples[extendedNameIndex] = StringConverter.toTuple(value.getName());
		tuples[extendedNotesIndex] = StringConverter.toTuple(value.getNotes());
		tuples[extendedTransactionsIndex] = ArrayTuple.create(value.getTransactions(), transactionsConverter::to);
		return RecordTuple.from(tuples);
	}

	/** The keys joined with '/', e.g. "5/0". */
	public static String buildURI(PostgresBuffer buffer, final int BankScrapeid, final int Index) throws IOException {
		// Resets the buffer before writing, so the same buffer can serve many calls; each result
		// is taken out as a string before the next.
		buffer.initBuffer();
		IntConverter.serializeURI(buffer, BankScrapeid);
		buffer.addToBuffer('/');
		IntConverter.serializeURI(buffer, Index);
		return buffer.bufferToString();
	}
}
