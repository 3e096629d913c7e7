/*
 * Maps the ComplexObjects Transaction type between Postgres record text and Java objects. The
 * constructor picks this type's columns from the column list and turns each column's 1-based order
 * into a 0-based slot index, failing if any of the four fields is missing. configure must run
 * next: it resolves the currency converter and lets Transaction put its field readers into the
 * slots. from walks a record by calling every slot's reader in order, and to builds a record tuple
 * with one slot per column.
 */
package hr.fenroria.benchmark.ComplexObjects.converters;

import hr.fenroria.benchmark.Complex.converters.CurrencyConverter;
import hr.fenroria.benchmark.ComplexObjects.Transaction;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;

/** Maps Transaction to and from Postgres record text: the "Transaction" columns. */
public class TransactionConverter implements ObjectConverter<Transaction> {
	/**
	 * One reader per column of the type, indexed by column order minus one; slots that configure
	 * does not replace keep the skipping reader.
	 */
	private final ObjectConverter.Reader<Transaction>[] readers;
	/**
	 * Set only by configure; both to and the currency reader depend on it, so to cannot be used
	 * before configure has run.
	 */
	private CurrencyConverter currencyConverter;
	private final int columnCount;
	private final int dateIndex, descriptionIndex, currencyIndex, amountIndex;

	public TransactionConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
		List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "ComplexObjects".equals(it.typeSchema) && "Transaction".equals(it.typeName))
			.collect(Collectors.toList());
		// Both the reader array and the tuple array in to use this size, so every column gets a
		// slot even when no field maps to it.
		this.columnCount = cols.size();
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			// Columns without a reader of their own are skipped, which keeps later fields aligned.
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		Optional<ObjectConverter.ColumnInfo> col = cols.stream().filter(c -> "date".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'date' column in ComplexObjects Transaction. Check if DB is in sync");
		// Column order is 1-based, so a 'date' column with order 1 goes to slot 0.
		this.dateIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "description".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'description' column in ComplexObjects Transaction. Check if DB is in sync");
		this.descriptionIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "currency".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'currency' column in ComplexObjects Transaction. Check if DB is in sync");
		this.currencyIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "amount".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'amount' column in ComplexObjects Transaction. Check if DB is in sync");
		this.amountIndex = col.get().order - 1;
	}

	public void configure(ServiceLocator locator) {
		currencyConverter = locator.resolve(CurrencyConverter.class);
		// Transaction overwrites the date, description, currency and amount slots in this array;
		// the other slots keep skipping their columns.
		Transaction.__configureConverter(readers, dateIndex, descriptionIndex, currencyConverter, currencyIndex, amountIndex);
	}

	@Override
	public Transaction from(PostgresReader reader) throws IOException {
		return from(reader, 0);
	}

	@Override
	public Transaction from(final PostgresReader reader, final int startIndex) throws IOException {
		final int first = reader.read();
		// A separator or closing parenthesis right away means the record is null.
		if (first == ',' || first == ')') return null;
		reader.read(startIndex);
		// The ordinal for nested readers is 1 for a top-level record and double the start index
		// otherwise, so a start index of 2 gives 4.
		Transaction result = new Transaction(reader, startIndex == 0 ? 1 : startIndex << 1, readers);
		reader.read(startIndex);
		reader.read();
		return result;
	}

	@Override
	public PostgresTuple to(final Transaction value) {
		if (value == null) return null;
		// Slots are filled by column index, not by field order, so the tuple follows the table
		// layout.
		PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[dateIndex] = DateConverter.toTuple(value.getDate());
		tuples[descriptionIndex] = StringConverter.toTuple(value.getDescription());
		tuples[currencyIndex] = currencyConverter.to(value.getCurrency());
		tuples[amountIndex] = DecimalConverter.toTuple(value.getAmount());
		return RecordTuple.from(tuples);
	}
}
