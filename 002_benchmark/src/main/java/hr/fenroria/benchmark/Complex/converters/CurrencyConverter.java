package hr.fenroria.benchmark.Complex.converters;

import hr.fenroria.benchmark.Complex.Currency;

import java.io.IOException;

import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.StringConverter;

/**
 * Maps Currency to and from the label of the "Complex"."Currency" enum. NULL reads as null.
 */
public class CurrencyConverter implements ObjectConverter<Currency> {
	@Override
	public Currency from(PostgresReader reader) throws IOException {
		// A bare value is never quoted, so the outermost context fits.
		return from(reader, 1);
	}

	@Override
	public Currency from(PostgresReader reader, int startIndex) throws IOException {
		String label = StringConverter.parse(reader, startIndex, true);
		return label == null ? null : Currency.valueOf(label);
	}

	@Override
	public PostgresTuple to(Currency value) {
		return value == null ? null : StringConverter.toTuple(value.name());
	}
}
