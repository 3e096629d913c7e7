/*
 * Converts StandardRelations invoices between Java objects and PostgreSQL composite record text.
 * The constructor locates each expected column in the database's column metadata and prepares a
 * reader array that skips every column. configure then resolves the item converter and lets
 * Invoice replace the slots it knows, so configure must run before from or to. Reading walks a
 * record through those readers, writing builds one tuple per column with the items nested as an
 * array of item records, and buildURI derives an invoice URI from its number.
 */
package hr.fenroria.benchmark.StandardRelations.converters;

import hr.fenroria.benchmark.StandardRelations.Invoice;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.BoolConverter;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;

/**
 * Maps Invoice to and from the "StandardRelations"."Invoice_entity" record text; items nest through ItemConverter.
 */
public class InvoiceConverter implements ObjectConverter<Invoice> {
	/**
	 * One reader per database column, indexed by column position; skip readers fill it first, so
	 * columns without a mapping are consumed and ignored.
	 */
	private final ObjectConverter.Reader<Invoice>[] readers;
	/**
	 * Resolved in configure rather than the constructor, so it is null until then.
	 */
	private ItemConverter itemsConverter;
	/**
	 * Number of the record's columns; it sizes both the reader array and the tuple array in to.
	 */
	private final int columnCount;
	private final int numberIndex;
	private final int dueDateIndex;
	private final int totalIndex;
	private final int paidIndex;
	private final int canceledIndex;
	private final int versionIndex;
	private final int taxIndex;
	private final int referenceIndex;
	private final int createdAtIndex;
	private final int modifiedAtIndex;
	private final int itemsIndex;

	@SuppressWarnings("unchecked")
	public InvoiceConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
		// Only metadata for this record type counts, so same-named columns of other types are
		// ignored.
		List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "StandardRelations".equals(it.typeSchema) && "Invoice_entity".equals(it.typeName))
			.collect(Collectors.toList());
		this.columnCount = cols.size();
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		// Each required column must be present, or construction fails with an IOException naming
		// it. The 1-based order becomes a 0-based slot: order 1 gives index 0. An extra column not
		// looked up here keeps its skip reader.
		Optional<ObjectConverter.ColumnInfo> col = cols.stream().filter(c -> "number".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'number' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.numberIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "dueDate".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'dueDate' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.dueDateIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "total".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'total' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.totalIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "paid".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'paid' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.paidIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "canceled".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'canceled' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.canceledIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "version".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'version' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.versionIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "tax".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'tax' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.taxIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "reference".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'reference' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.referenceIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "createdAt".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'createdAt' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.createdAtIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "modifiedAt".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'modifiedAt' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.modifiedAtIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "items".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'items' column in StandardRelations Invoice_entity. Check if DB is in sync");
		this.itemsIndex = col.get().order - 1;
	}

	public void configure(ServiceLocator locator) {
		// Must run before to(): itemsConverter::to needs the resolved converter.
		itemsConverter = locator.resolve(ItemConverter.class);
		// Hands the resolved item converter to Invoice's reader setup together with every column
		// position.
		Invoice.__configureConverter(readers, numberIndex, dueDateIndex, totalIndex, paidIndex, canceledIndex, versionIndex,
			taxIndex, referenceIndex, createdAtIndex, modifiedAtIndex, itemsConverter, itemsIndex);
	}

	@Override
	public Invoice from(PostgresReader reader) throws IOException {
		// A top-level record starts at index 0.
		return from(reader, 0);
	}

	@Override
	public PostgresTuple to(final Invoice value) {
		// A null invoice maps to a null tuple.
		if (value == null) return null;
		// Tuples are placed by database column position, not field order, so the output follows
		// the table layout; a column with no mapping leaves its slot null.
		PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[numberIndex] = StringConverter.toTuple(value.getNumber());
		tuples[dueDateIndex] = DateConverter.toTuple(value.getDueDate());
		tuples[totalIndex] = DecimalConverter.toTuple(value.getTotal());
		tuples[paidIndex] = TimestampConverter.toTuple(value.getPaid());
		tuples[canceledIndex] = BoolConverter.toTuple(value.getCanceled());
		tuples[versionIndex] = IntConverter.toTuple(value.getVersion());
		tuples[taxIndex] = DecimalConverter.toTuple(value.getTax());
		tuples[referenceIndex] = StringConverter.toTuple(value.getReference());
		tuples[createdAtIndex] = TimestampConverter.toTuple(value.getCreatedAt());
		tuples[modifiedAtIndex] = TimestampConverter.toTuple(value.getModifiedAt());
		// Each item becomes a nested record inside the array; evaluating itemsConverter::to throws
		// NullPointerException if configure has not run.
		tuples[itemsIndex] = ArrayTuple.create(value.getItems(), itemsConverter::to);
		return RecordTuple.from(tuples);
	}

	@Override
	public Invoice from(final PostgresReader reader, final int startIndex) throws IOException {
		// In record text an empty field, where the next character is the separator or the closing
		// parenthesis, stands for NULL, so null is returned without reading further.
		final int first = reader.read();
		if (first == ',' || first == ')') {
			return null;
		}
		// Passed to the readers as their ordinal: startIndex 0 gives 1, and any other startIndex
		// is doubled, so 2 gives 4.
		final int mask = startIndex == 0 ? 1 : startIndex << 1;
		// Called with startIndex both before and after the body, so both ends of the record are
		// consumed the same way.
		reader.read(startIndex);
		Invoice result = new Invoice(reader, mask, readers);
		reader.read(startIndex);
		// Consumes the character that follows the record before returning.
		reader.read();
		return result;
	}

	public static String buildURI(PostgresBuffer buffer, final String number) throws IOException {
		// Resets the buffer, so earlier contents are discarded; the URI depends on number alone.
		buffer.initBuffer();
		StringConverter.serializeURI(buffer, number);
		return buffer.bufferToString();
	}
}
