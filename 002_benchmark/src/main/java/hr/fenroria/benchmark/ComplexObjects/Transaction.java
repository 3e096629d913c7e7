/*
 * Holds a dated amount in a Currency with an optional description, and its setters reject null for
 * every other field. It is read from Postgres record text by running the readers that
 * __configureConverter places at each field's column position. Account.clone copies it through the
 * package-private copy constructor.
 */
package hr.fenroria.benchmark.ComplexObjects;

import hr.fenroria.benchmark.Complex.Currency;
import hr.fenroria.benchmark.Complex.converters.CurrencyConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.StringConverter;

/**
 * Value held in Account.transactions. description may be null; the other fields may not.
 */
public class Transaction implements Serializable {
    private LocalDate date;
    private String description;
    private Currency currency;
    private BigDecimal amount;

    public Transaction() {
        // The default date is today's date, so two default instances made on different days are
        // not equal.
        this.date = LocalDate.now();
        this.description = "";
        this.currency = Currency.EUR;
        this.amount = BigDecimal.ZERO;
    }

    /**
     * Uses the setters, so a null date, currency or amount throws IllegalArgumentException.
     */
    public Transaction(LocalDate date, String description, Currency currency, BigDecimal amount) {
        setDate(date);
        setDescription(description);
        setCurrency(currency);
        setAmount(amount);
    }

    /**
     * A field-by-field copy is a full copy here, since LocalDate, String, Currency and BigDecimal
     * values are immutable.
     */
    Transaction(Transaction other) {
        this.date = other.date;
        this.description = other.description;
        this.currency = other.currency;
        this.amount = other.amount;
    }

    public LocalDate getDate() {
        return date;
    }

    public Transaction setDate(LocalDate value) {
        if (value == null) throw new IllegalArgumentException("Property \"date\" cannot be null!");
        this.date = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Accepts null, because description is the only nullable field.
     */
    public Transaction setDescription(String value) {
        this.description = value;
        return this;
    }

    public Currency getCurrency() {
        return currency;
    }

    public Transaction setCurrency(Currency value) {
        if (value == null) throw new IllegalArgumentException("Property \"currency\" cannot be null!");
        this.currency = value;
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Transaction setAmount(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"amount\" cannot be null!");
        this.amount = value;
        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Transaction)) return false;
        Transaction item = (Transaction) other;
        // currency compares by identity, which is enough for enum constants; amount uses
        // BigDecimal.equals, so 1.0 and 1.00 are not equal.
        return Objects.equals(date, item.date) && Objects.equals(description, item.description)
            && currency == item.currency && Objects.equals(amount, item.amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, description, currency, amount);
    }

    /**
     * Each reader consumes one column at the given nesting ordinal, in column order.
     */
    public Transaction(PostgresReader reader, int ordinal, ObjectConverter.Reader<Transaction>[] readers) throws java.io.IOException {
        for (ObjectConverter.Reader<Transaction> it : readers) {
            it.read(this, reader, ordinal);
        }
    }

    public static void __configureConverter(
            ObjectConverter.Reader<Transaction>[] readers,
            int dateIndex, int descriptionIndex, CurrencyConverter currencyConverter, int currencyIndex, int amountIndex) {
        // date and amount are read without the ordinal; description is parsed with the flag true,
        // as Account's nullable notes is.
        readers[dateIndex] = (self, reader, ordinal) -> self.date = DateConverter.parse(reader, false);
        readers[descriptionIndex] = (self, reader, ordinal) -> self.description = StringConverter.parse(reader, ordinal, true);
        // CurrencyConverter maps the label through Currency.valueOf, so a label that names no
        // constant throws IllegalArgumentException.
        readers[currencyIndex] = (self, reader, ordinal) -> self.currency = currencyConverter.from(reader, ordinal);
        readers[amountIndex] = (self, reader, ordinal) -> self.amount = DecimalConverter.parse(reader, false);
    }
}
