/*
 * Mutable leaf record of the ComplexRelations model: a date, a description, a currency and an
 * amount, plus three integer keys naming its BankScrape, its account position and its own
 * position. Caller-made instances get defaults and checked setters. The reading constructor runs
 * the reader array that __configureConverter fills, then builds the URI from the three parsed keys
 * through the converter. The keys and URI are package-private so that BankScrape can assign them
 * when persisting.
 */
package hr.fenroria.benchmark.ComplexRelations;

import hr.fenroria.benchmark.Complex.Currency;
import hr.fenroria.benchmark.Complex.converters.CurrencyConverter;
import hr.fenroria.benchmark.ComplexRelations.converters.TransactionConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;

/**
 * Child of Account, keyed by its account's keys and its 0-based position. BankScrape's persist
 * hooks assign the keys and the URI; equals compares every field, hashCode only the URI.
 */
public class Transaction implements Cloneable, Serializable {
    /**
     * Starts as the identity hash text and is replaced when the record is read or keyed by
     * BankScrape.
     */
    String URI;
    /**
     * These three keys are overwritten by BankScrape's keying from the parent id, the account's
     * position and this transaction's position.
     */
    int AccountBankScrapeid;
    int AccountIndex;
    int Index;
    private LocalDate date;
    private String description;
    private Currency currency;
    private BigDecimal amount;

    public Transaction() {
        URI = Integer.toString(System.identityHashCode(this));
        // The date defaults to today in the system zone; the currency defaults to EUR and the
        // amount to zero.
        this.date = LocalDate.now();
        this.description = "";
        this.currency = Currency.EUR;
        this.amount = BigDecimal.ZERO;
    }

    public Transaction(LocalDate date, String description, Currency currency, BigDecimal amount) {
        this();
        setDate(date);
        setDescription(description);
        setCurrency(currency);
        setAmount(amount);
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy: the URI, keys and field values are shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getURI() {
        return URI;
    }

    public int getAccountBankScrapeid() {
        return AccountBankScrapeid;
    }

    public int getAccountIndex() {
        return AccountIndex;
    }

    public int getIndex() {
        return Index;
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

    public Transaction setDescription(String value) {
        // Description accepts null, matching its reader, which parses the column as nullable.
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
        // Currency is compared by reference, the other objects with Objects.equals, and the URI
        // takes part, so placeholder URIs make otherwise equal records unequal.
        return URI.equals(item.URI) && AccountBankScrapeid == item.AccountBankScrapeid && AccountIndex == item.AccountIndex && Index == item.Index
            && Objects.equals(date, item.date) && Objects.equals(description, item.description)
            && currency == item.currency && Objects.equals(amount, item.amount);
    }

    @Override
    public int hashCode() {
        // The hash depends on the URI alone, which the reading constructor and BankScrape's keying
        // reassign.
        return URI.hashCode();
    }

    public Transaction(PostgresReader reader, int ordinal, ObjectConverter.Reader<Transaction>[] readers) throws java.io.IOException {
        // Each reader consumes one column in column order; the keys must be parsed before the URI
        // line that follows.
        for (ObjectConverter.Reader<Transaction> it : readers) {
            it.read(this, reader, ordinal);
        }
        URI = TransactionConverter.buildURI(reader, AccountBankScrapeid, AccountIndex, Index);
    }

    public static void __configureConverter(
            ObjectConverter.Reader<Transaction>[] readers,
            int AccountBankScrapeidIndex, int AccountIndexIndex, int IndexIndex,
            int dateIndex, int descriptionIndex, CurrencyConverter currencyConverter, int currencyIndex, int amountIndex) {
        // Each lambda parses one column into one field; slot positions come from the converter's
        // column lookup.
        readers[AccountBankScrapeidIndex] = (self, reader, ordinal) -> self.AccountBankScrapeid = IntConverter.parse(reader);
        readers[AccountIndexIndex] = (self, reader, ordinal) -> self.AccountIndex = IntConverter.parse(reader);
        readers[IndexIndex] = (self, reader, ordinal) -> self.Index = IntConverter.parse(reader);
        readers[dateIndex] = (self, reader, ordinal) -> self.date = DateConverter.parse(reader, false);
        readers[descriptionIndex] = (self, reader, ordinal) -> self.description = StringConverter.parse(reader, ordinal, true);
        // Currency parsing is delegated to the CurrencyConverter passed in, with the same nesting
        // ordinal.
        readers[currencyIndex] = (self, reader, ordinal) -> self.currency = currencyConverter.from(reader, ordinal);
        readers[amountIndex] = (self, reader, ordinal) -> self.amount = DecimalConverter.parse(reader, false);
    }
}
