/*
 * Mutable child record of a ComplexRelations BankScrape, carrying two integer keys, four scalar
 * fields and a list of Transaction children. Instances are made with defaults, from caller values
 * through the checked setters, or from Postgres text by the reading constructor. That constructor
 * runs the reader array filled by __configureConverter and then builds the URI from the parsed
 * keys. The keys and URI are package-private so that BankScrape can assign them before persisting.
 */
package hr.fenroria.benchmark.ComplexRelations;

import hr.fenroria.benchmark.ComplexRelations.converters.AccountConverter;
import hr.fenroria.benchmark.ComplexRelations.converters.TransactionConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.revenj.Guards;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;

/**
 * Child of BankScrape, keyed by its id and the account's 0-based position. BankScrape's persist
 * hooks assign the keys and the URI; equals compares every field, hashCode only the URI.
 */
public class Account implements Cloneable, Serializable {
    /**
     * Starts as the identity hash text and is replaced by "BankScrapeid/Index" once read from the
     * database or keyed by BankScrape.
     */
    String URI;
    int BankScrapeid;
    int Index;
    private BigDecimal balance;
    private String number;
    private String name;
    private String notes;
    private List<Transaction> transactions;

    public Account() {
        // Gives each new instance a URI of its own, so hashCode and equals work before any key is
        // assigned.
        URI = Integer.toString(System.identityHashCode(this));
        this.balance = BigDecimal.ZERO;
        this.number = "";
        this.name = "";
        this.notes = "";
        // Defaults give a non-null balance, number, name and transactions list, matching the
        // setters that reject null for those fields.
        this.transactions = new ArrayList<Transaction>(4);
    }

    public Account(BigDecimal balance, String number, String name, String notes, List<Transaction> transactions) {
        this();
        setBalance(balance);
        setNumber(number);
        setName(name);
        setNotes(notes);
        setTransactions(transactions);
    }

    @Override
    public Object clone() {
        try {
            Account copy = (Account) super.clone();
            // Transactions are cloned one by one so the copy's list can change without touching
            // the original; the other fields are copied by reference.
            copy.transactions = transactions.stream().map(v -> (Transaction) v.clone()).collect(Collectors.toList());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getURI() {
        return URI;
    }

    public int getBankScrapeid() {
        return BankScrapeid;
    }

    public int getIndex() {
        return Index;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public Account setBalance(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"balance\" cannot be null!");
        this.balance = value;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public Account setNumber(String value) {
        if (value == null) throw new IllegalArgumentException("Property \"number\" cannot be null!");
        this.number = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public Account setName(String value) {
        if (value == null) throw new IllegalArgumentException("Property \"name\" cannot be null!");
        this.name = value;
        return this;
    }

    public String getNotes() {
        return notes;
    }

    public Account setNotes(String value) {
        // Unlike the other text fields, notes accepts null, matching its reader, which parses the
        // column as nullable.
        this.notes = value;
        return this;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public Account setTransactions(List<Transaction> value) {
        if (value == null) throw new IllegalArgumentException("Property \"transactions\" cannot be null!");
        // Guards checks the list's elements after the null check on the list itself.
        Guards.checkNulls(value);
        // The caller's list is stored as given, so later changes to it show up in this account.
        this.transactions = value;
        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Account)) return false;
        Account item = (Account) other;
        // The URI takes part in the comparison, so two accounts with the same data but different
        // placeholder URIs are not equal.
        return URI.equals(item.URI) && BankScrapeid == item.BankScrapeid && Index == item.Index
            && Objects.equals(balance, item.balance) && Objects.equals(number, item.number) && Objects.equals(name, item.name)
            && Objects.equals(notes, item.notes) && Objects.equals(transactions, item.transactions);
    }

    @Override
    public int hashCode() {
        // The hash follows the URI alone, and the persist hooks and the reading constructor
        // reassign the URI.
        return URI.hashCode();
    }

    public Account(PostgresReader reader, int ordinal, ObjectConverter.Reader<Account>[] readers) throws java.io.IOException {
        // Readers run in column order, and each reads one column from the same reader, so the
        // array's order must match the record text.
        for (ObjectConverter.Reader<Account> it : readers) {
            it.read(this, reader, ordinal);
        }
        // Built from the keys just parsed: BankScrapeid 5 and Index 0 give "5/0".
        URI = AccountConverter.buildURI(reader, BankScrapeid, Index);
    }

    public static void __configureConverter(
            ObjectConverter.Reader<Account>[] readers,
            int BankScrapeidIndex, int IndexIndex, int balanceIndex, int numberIndex, int nameIndex, int notesIndex,
            TransactionConverter transactionsConverter, int transactionsIndex) {
        readers[BankScrapeidIndex] = (self, reader, ordinal) -> self.BankScrapeid = IntConverter.parse(reader);
        readers[IndexIndex] = (self, reader, ordinal) -> self.Index = IntConverter.parse(reader);
        readers[balanceIndex] = (self, reader, ordinal) -> self.balance = DecimalConverter.parse(reader, false);
        readers[numberIndex] = (self, reader, ordinal) -> self.number = StringConverter.parse(reader, ordinal, false);
        readers[nameIndex] = (self, reader, ordinal) -> self.name = StringConverter.parse(reader, ordinal, false);
        readers[notesIndex] = (self, reader, ordinal) -> self.notes = StringConverter.parse(reader, ordinal, true);
        // A NULL transactions array becomes an empty list, so getTransactions does not return null
        // after a read.
        readers[transactionsIndex] = (self, reader, ordinal) -> {
            var items = ArrayTuple.<Transaction>parse(reader, ordinal, transactionsConverter::from);
            self.transactions = items != null ? items : new ArrayList<Transaction>(4);
        };
    }

    public static void __configureConverterExtended(
            ObjectConverter.Reader<Account>[] readers,
            int BankScrapeidIndex, int IndexIndex, int balanceIndex, int numberIndex, int nameIndex, int notesIndex,
            TransactionConverter transactionsConverter, int transactionsIndex) {
        // The extended layout uses the same field readers; only the slot indices passed in differ.
        __configureConverter(readers, BankScrapeidIndex, IndexIndex, balanceIndex, numberIndex, nameIndex, notesIndex, transactionsConverter, transactionsIndex);
    }
}
