/*
 * Invoice aggregate for the relational mapping: a mutable record of invoice fields plus a list of
 * child items, with change tracking through a snapshot. Its identity is a URI that starts as an
 * identity-hash string and is replaced by the number-based URI when the invoice is read from the
 * database or when the repository's persist hook runs. The same hooks key each child item by
 * invoice number and list position. The reader constructor runs the column lambdas from
 * __configureConverter and then records a snapshot, which the tracking hook swaps for a fresh one
 * on each call.
 */
package hr.fenroria.benchmark.StandardRelations;

import hr.fenroria.benchmark.StandardRelations.converters.InvoiceConverter;
import hr.fenroria.benchmark.StandardRelations.converters.ItemConverter;
import hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.revenj.Guards;
import org.revenj.patterns.AggregateRoot;
import org.revenj.patterns.Specification;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.BoolConverter;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;

/**
 * Identity for equals and hashCode is the URI (the number once persisted); deepEquals compares every field,
 * children included (Item.equals covers their keys and URIs).
 */
public class Invoice implements Cloneable, Serializable, AggregateRoot {
    private static final long serialVersionUID = 1L;

    /**
     * Never null, because every constructor assigns it; equals and hashCode rely on that when they
     * dereference it.
     */
    private String URI;
    /**
     * Last known persisted state; because it is transient, it comes back null after
     * deserialization.
     */
    private transient Invoice __originalValue;
    private String number;
    private LocalDate dueDate;
    private BigDecimal total;
    private OffsetDateTime paid;
    private boolean canceled;
    private int version;
    private BigDecimal tax;
    private String reference;
    private OffsetDateTime createdAt;
    private OffsetDateTime modifiedAt;
    private List<Item> items;

    public String getURI() {
        return this.URI;
    }

    @Override
    public int hashCode() {
        // Because the persist hook replaces URI, an instance's hash code changes at that point.
        return URI.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Invoice)) return false;
        return URI.equals(((Invoice) other).URI);
    }

    public boolean deepEquals(Invoice other) {
        if (this == other) return true;
        if (other == null) return false;
        // Starts with URI, so two unsaved invoices with identical fields normally still differ,
        // because their identity-hash URIs differ.
        return URI.equals(other.URI) && Objects.equals(number, other.number) && Objects.equals(dueDate, other.dueDate)
            && Objects.equals(total, other.total) && Objects.equals(paid, other.paid) && canceled == other.canceled
            && version == other.version && Objects.equals(tax, other.tax) && Objects.equals(reference, other.reference)
            && Objects.equals(createdAt, other.createdAt) && Objects.equals(modifiedAt, other.modifiedAt)
            && Objects.equals(items, other.items);
    }

    private Invoice(Invoice other) {
        URI = other.URI;
        // The snapshot reference is shared, not copied; clearing the nested snapshot is left to
        // the caller, as the tracking hook does.
        __originalValue = other.__originalValue;
        number = other.number;
        dueDate = other.dueDate;
        total = other.total;
        paid = other.paid;
        canceled = other.canceled;
        version = other.version;
        tax = other.tax;
        reference = other.reference;
        createdAt = other.createdAt;
        modifiedAt = other.modifiedAt;
        // Items are cloned, so the snapshot does not alias items that are later edited.
        items = new ArrayList<>(other.items.size());
        for (Item it : other.items) items.add((Item) it.clone());
    }

    @Override
    public Object clone() {
        return new Invoice(this);
    }

    public Invoice() {
        // Identity-hash URI until the persist hook assigns one.
        URI = Integer.toString(System.identityHashCode(this));
        // Non-null defaults go to every field whose setter rejects null; paid and reference stay
        // null, canceled false and version 0.
        this.number = "";
        // The due date and both timestamps come from the system clock at construction time.
        this.dueDate = LocalDate.now();
        this.total = BigDecimal.ZERO;
        this.tax = BigDecimal.ZERO;
        this.createdAt = OffsetDateTime.now(ZoneOffset.systemDefault());
        this.modifiedAt = OffsetDateTime.now(ZoneOffset.systemDefault());
        this.items = new ArrayList<>(4);
    }

    public Invoice(String number, LocalDate dueDate, BigDecimal total, OffsetDateTime paid, boolean canceled, int version,
            BigDecimal tax, String reference, OffsetDateTime createdAt, OffsetDateTime modifiedAt, List<Item> items) {
        // Same identity-hash URI as the default constructor. The setters then enforce the non-null
        // rules, so a null argument throws before the later fields are set.
        URI = Integer.toString(System.identityHashCode(this));
        setNumber(number);
        setDueDate(dueDate);
        setTotal(total);
        setPaid(paid);
        setCanceled(canceled);
        setVersion(version);
        setTax(tax);
        setReference(reference);
        setCreatedAt(createdAt);
        setModifiedAt(modifiedAt);
        setItems(items);
    }

    @Override
    public String toString() {
        return "Invoice(" + URI + ')';
    }

    public String getNumber() {
        return number;
    }

    public Invoice setNumber(String value) {
        if (value == null) throw new IllegalArgumentException("Property \"number\" cannot be null!");
        this.number = value;
        return this;
    }

    public LocalDate getDueDate() {
        return dueDate;
    }

    public Invoice setDueDate(LocalDate value) {
        if (value == null) throw new IllegalArgumentException("Property \"dueDate\" cannot be null!");
        this.dueDate = value;
        return this;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public Invoice setTotal(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"total\" cannot be null!");
        this.total = value;
        return this;
    }

    public OffsetDateTime getPaid() {
        return paid;
    }

    public Invoice setPaid(OffsetDateTime value) {
        this.paid = value;
        return this;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public Invoice setCanceled(boolean value) {
        this.canceled = value;
        return this;
    }

    public int getVersion() {
        return version;
    }

    public Invoice setVersion(int value) {
        this.version = value;
        return this;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public Invoice setTax(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"tax\" cannot be null!");
        this.tax = value;
        return this;
    }

    public String getReference() {
        return reference;
    }

    public Invoice setReference(String value) {
        this.reference = value;
        return this;
    }

    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    public Invoice setCreatedAt(OffsetDateTime value) {
        if (value == null) throw new IllegalArgumentException("Property \"createdAt\" cannot be null!");
        this.createdAt = value;
        return this;
    }

    public OffsetDateTime getModifiedAt() {
        return modifiedAt;
    }

    public Invoice setModifiedAt(OffsetDateTime value) {
        if (value == null) throw new IllegalArgumentException("Property \"modifiedAt\" cannot be null!");
        this.modifiedAt = value;
        return this;
    }

    public List<Item> getItems() {
        return items;
    }

    public Invoice setItems(List<Item> value) {
        if (value == null) throw new IllegalArgumentException("Property \"items\" cannot be null!");
        // Elements are checked as well; the list itself is stored, so later changes the caller
        // makes to it show through.
        Guards.checkNulls(value);
        this.items = value;
        return this;
    }

    /**
     * Skips the default constructor, so fields whose slot still holds a skip reader stay null or
     * zero.
     */
    public Invoice(PostgresReader reader, int ordinal, ObjectConverter.Reader<Invoice>[] readers) throws IOException {
        for (ObjectConverter.Reader<Invoice> it : readers) {
            it.read(this, reader, ordinal);
        }
        // The URI is derived from the parsed number, with the reader serving as scratch buffer, so
        // the readers must already have set number.
        URI = InvoiceConverter.buildURI(reader, number);
        // this.__originalValue is still null here, so the snapshot carries no history of its own.
        __originalValue = new Invoice(this);
    }

    public static void __configureConverter(ObjectConverter.Reader<Invoice>[] readers, int numberIndex, int dueDateIndex, int totalIndex, int paidIndex,
            int canceledIndex, int versionIndex, int taxIndex, int referenceIndex, int createdAtIndex, int modifiedAtIndex, ItemConverter itemsConverter, int itemsIndex) {
        readers[numberIndex] = (self, reader, ordinal) -> self.number = StringConverter.parse(reader, ordinal, false);
        readers[dueDateIndex] = (self, reader, ordinal) -> self.dueDate = DateConverter.parse(reader, false);
        readers[totalIndex] = (self, reader, ordinal) -> self.total = DecimalConverter.parse(reader, false);
        // The boolean after ordinal is true only for paid and reference, the two fields whose
        // setters accept null.
        readers[paidIndex] = (self, reader, ordinal) -> self.paid = TimestampConverter.parseOffset(reader, ordinal, true, false);
        readers[canceledIndex] = (self, reader, ordinal) -> self.canceled = BoolConverter.parse(reader);
        readers[versionIndex] = (self, reader, ordinal) -> self.version = IntConverter.parse(reader);
        readers[taxIndex] = (self, reader, ordinal) -> self.tax = DecimalConverter.parse(reader, false);
        readers[referenceIndex] = (self, reader, ordinal) -> self.reference = StringConverter.parse(reader, ordinal, true);
        readers[createdAtIndex] = (self, reader, ordinal) -> self.createdAt = TimestampConverter.parseOffset(reader, ordinal, false, false);
        readers[modifiedAtIndex] = (self, reader, ordinal) -> self.modifiedAt = TimestampConverter.parseOffset(reader, ordinal, false, false);
        readers[itemsIndex] = (self, reader, ordinal) -> {
            List<Item> items = ArrayTuple.parse(reader, ordinal, itemsConverter::from);
            // A NULL array becomes an empty list, keeping items non-null as setItems requires.
            self.items = items != null ? items : new ArrayList<>(4);
        };
    }

    public static class FindBy implements Serializable, Specification<Invoice> {
        private static final long serialVersionUID = 1L;
        private int start;
        private int end;

        /**
         * Leaves both bounds at 0, so only version 0 matches.
         */
        public FindBy() {
        }

        public FindBy(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        /**
         * Example: start 2 and end 5 accept versions 2 through 5 and reject 6; with start greater
         * than end, nothing matches.
         */
        @Override
        public boolean test(Invoice candidate) {
            // Both bounds are inclusive, as in the SQL function.
            return candidate.getVersion() >= start && candidate.getVersion() <= end;
        }
    }

    // Item i gets Invoicenumber = number, Index = i and the URI built from them.
    private static void __keyItems(Invoice invoice, PostgresBuffer buffer) throws IOException {
        // The same buffer is reused for every child URI; positions follow list order, so
        // reordering items changes their keys.
        for (int i = 0; i < invoice.items.size(); i++) {
            invoice.items.get(i).__key(invoice.number, i, ItemConverter.buildURI(buffer, invoice.number, i));
        }
    }

    static {
        // Runs once, when the class is initialised, and registers four callbacks with the
        // repository's persist setup.
        InvoiceRepository.__setupPersist((entities, writer) -> {
            try {
                for (var item : entities) {
                    // Each invoice's URI is recomputed from its number before its items are keyed,
                    // with the supplied writer as buffer; any failure is rethrown wrapped in
                    // RuntimeException.
                    item.URI = InvoiceConverter.buildURI(writer, item.number);
                    __keyItems(item, writer);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, (entities, newEntities) -> {
            // Only the invoices in newEntities get their items keyed, and their own URIs are left
            // unchanged; the writer is created here and closed when the loop ends.
            try (PostgresWriter writer = PostgresWriter.create()) {
                for (var item : newEntities) __keyItems(item, writer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, entities -> {
        }, entity -> {
            // Returns the previous snapshot and stores a fresh copy (without its own history).
            var original = entity.__originalValue;
            entity.__originalValue = new Invoice(entity);
            // The copy constructor copied the old snapshot reference; clearing it stops each
            // snapshot from holding the previous one in a growing chain.
            entity.__originalValue.__originalValue = null;
            // Null for an invoice that was neither read from the database nor tracked before.
            return original;
        });
    }
}
