/*
 * Translates Item values to and from the text form of the StandardObjects.Item composite type,
 * whether read on its own or nested inside another record. The constructor resolves each field's
 * zero-based column slot and throws if any is missing. configure installs the field readers, and
 * until it runs parsing steps over every column. from reads one record at the nesting depth given
 * by startIndex, and to emits one tuple per column slot.
 */
package hr.fenroria.benchmark.StandardObjects.converters;

import hr.fenroria.benchmark.StandardObjects.Item;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;

/**
 * Maps Item to and from the "StandardObjects"."Item" composite type.
 */
public class ItemConverter implements ObjectConverter<Item> {
	/**
	 * Indexed by column position; holds skip readers until configure replaces the five mapped
	 * slots.
	 */
	private final ObjectConverter.Reader<Item>[] readers;
	private final int columnCount;
	private final int productIndex;
	private final int costIndex;
	private final int quantityIndex;
	private final int taxGroupIndex;
	private final int discountIndex;

	@SuppressWarnings("unchecked")
	public ItemConverter(final List<ObjectConverter.ColumnInfo> columns) throws IOException {
		List<ObjectConverter.ColumnInfo> cols = columns.stream()
			.filter(it -> "StandardObjects".equals(it.typeSchema) && "Item".equals(it.typeName))
			.collect(Collectors.toList());
		// Counts every Item column found, mapped or not, so the tuple array built in to matches
		// the database layout.
		this.columnCount = cols.size();
		readers = new Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = (bf, it, ind) -> StringConverter.skip(it, ind);
		}
		// A missing column throws IOException; each found order becomes a zero-based slot, so
		// order 1 becomes 0.
		Optional<ObjectConverter.ColumnInfo> col = cols.stream().filter(c -> "product".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'product' column in StandardObjects Item. Check if DB is in sync");
		this.productIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "cost".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'cost' column in StandardObjects Item. Check if DB is in sync");
		this.costIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "quantity".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'quantity' column in StandardObjects Item. Check if DB is in sync");
		this.quantityIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "taxGroup".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'taxGroup' column in StandardObjects Item. Check if DB is in sync");
		this.taxGroupIndex = col.get().order - 1;
		col = cols.stream().filter(c -> "discount".equals(c.columnName)).findAny();
		if (!col.isPresent()) throw new IOException("Unable to find 'discount' column in StandardObjects Item. Check if DB is in sync");
		this.discountIndex = col.get().order - 1;
	}

	public void configure(ServiceLocator locator) {
		// The locator is not consulted, because Item has no nested converters to resolve.
		Item.__configureConverter(readers, productIndex, costIndex, quantityIndex, taxGroupIndex, discountIndex);
	}

	@Override
	public Item from(PostgresReader reader) throws IOException {
		return from(reader, 0);
	}

	@Override
	public PostgresTuple to(final Item value) {
		if (value == null) return null;
		// Only the five mapped slots get tuples; any extra columns stay null.
		PostgresTuple[] tuples = new PostgresTuple[columnCount];
		tuples[productIndex] = StringConverter.toTuple(value.getProduct());
		tuples[costIndex] = DecimalConverter.toTuple(value.getCost());
		tuples[quantityIndex] = IntConverter.toTuple(value.getQuantity());
		tuples[taxGroupIndex] = DecimalConverter.toTuple(value.getTaxGroup());
		tuples[discountIndex] = DecimalConverter.toTuple(value.getDiscount());
		return RecordTuple.from(tuples);
	}

	@Override
	public Item from(final PostgresReader reader, final int startIndex) throws IOException {
		final int first = reader.read();
		// An empty field means a NULL composite, such as an array element or parent column holding
		// no item.
		if (first == ',' || first == ')') {
			return null;
		}
		// startIndex 0 gives ordinal 1; any other value is doubled, so 3 gives 6.
		final int mask = startIndex == 0 ? 1 : startIndex << 1;
		reader.read(startIndex);
		Item result = new Item(reader, mask, readers);
		reader.read(startIndex);
		reader.read();
		return result;
	}
}
