/*
 * Holds one invoice line for the StandardRelations model: product, cost, quantity, tax group and
 * discount, plus the parent invoice number and position that form its key. An object starts with a
 * provisional URI, and __key later assigns the real key and URI from within the package. Rows read
 * from the database are filled by the reader array that __configureConverter wires up, and the URI
 * is then rebuilt from the key fields through ItemConverter.buildURI. Setters reject null for
 * reference fields and return this, so calls chain.
 */
package hr.fenroria.benchmark.StandardRelations;

import hr.fenroria.benchmark.StandardRelations.converters.ItemConverter;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;

/**
 * Child entity of Invoice, keyed by Invoicenumber and Index (its position in the items list).
 * equals compares every field, URI and keys included; hashCode uses the URI.
 */
public class Item implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identity used by hashCode, equals and toString; replaced by __key and derived from the key
     * fields when read from a row.
     */
    private String URI;
    private String Invoicenumber;
    /**
     * Position in the parent's item list; stays 0 until the item is keyed or read.
     */
    private int Index;
    private String product;
    private BigDecimal cost;
    private int quantity;
    private BigDecimal taxGroup;
    private BigDecimal discount;

    public Item() {
        // Identity-hash URI until the parent Invoice is inserted.
        URI = Integer.toString(System.identityHashCode(this));
        // Non-null defaults keep the setters' rule that these four fields never hold null;
        // quantity stays 0.
        this.product = "";
        this.cost = BigDecimal.ZERO;
        this.taxGroup = BigDecimal.ZERO;
        this.discount = BigDecimal.ZERO;
    }

    /**
     * Goes through the setters, so a null product, cost, taxGroup or discount throws
     * IllegalArgumentException; the key fields stay unset, with a null number and index 0.
     */
    public Item(String product, BigDecimal cost, int quantity, BigDecimal taxGroup, BigDecimal discount) {
        URI = Integer.toString(System.identityHashCode(this));
        setProduct(product);
        setCost(cost);
        setQuantity(quantity);
        setTaxGroup(taxGroup);
        setDiscount(discount);
    }

    /**
     * A shallow copy is enough: String and BigDecimal are immutable, so sharing the references
     * keeps the clone independent.
     */
    private Item(Item other) {
        this.URI = other.URI;
        this.Invoicenumber = other.Invoicenumber;
        this.Index = other.Index;
        this.product = other.product;
        this.cost = other.cost;
        this.quantity = other.quantity;
        this.taxGroup = other.taxGroup;
        this.discount = other.discount;
    }

    @Override
    public Object clone() {
        // The copy has identical field values, URI included, so it equals the original until one
        // of them changes.
        return new Item(this);
    }

    public String getURI() {
        return URI;
    }

    @Override
    public int hashCode() {
        // The hash follows URI alone, so it changes when __key assigns a new URI.
        return URI.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Item)) return false;
        Item it = (Item) other;
        // Data alone is not enough: an original keyed after cloning no longer equals its clone,
        // because the URIs differ.
        return URI.equals(it.URI) && Objects.equals(Invoicenumber, it.Invoicenumber) && Index == it.Index
            && Objects.equals(product, it.product) && Objects.equals(cost, it.cost) && quantity == it.quantity
            && Objects.equals(taxGroup, it.taxGroup) && Objects.equals(discount, it.discount);
    }

    @Override
    public String toString() {
        return "Item(" + URI + ')';
    }

    /** Called by Invoice's persist hooks: sets the parent key, the position and the URI built from them. */
    void __key(String invoicenumber, int index, String uri) {
        this.Invoicenumber = invoicenumber;
        this.Index = index;
        this.URI = uri;
    }

    public String getInvoicenumber() {
        return Invoicenumber;
    }

    public int getIndex() {
        return Index;
    }

    public String getProduct() {
        return product;
    }

    public Item setProduct(String value) {
        if (value == null) throw new IllegalArgumentException("Property \"product\" cannot be null!");
        this.product = value;
        return this;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public Item setCost(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"cost\" cannot be null!");
        this.cost = value;
        return this;
    }

    public int getQuantity() {
        return quantity;
    }

    public Item setQuantity(int value) {
        // No range check, so zero and negative quantities are accepted.
        this.quantity = value;
        return this;
    }

    public BigDecimal getTaxGroup() {
        return taxGroup;
    }

    public Item setTaxGroup(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"taxGroup\" cannot be null!");
        this.taxGroup = value;
        return this;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public Item setDiscount(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Property \"discount\" cannot be null!");
        this.discount = value;
        return this;
    }

    /**
     * Each reader consumes one column in database column order and gets the ordinal unchanged,
     * filling key and data fields; only after all of them run is the URI derived from
     * Invoicenumber and Index, so it matches what buildURI gives for the same key.
     */
    public Item(PostgresReader reader, int ordinal, ObjectConverter.Reader<Item>[] readers) throws IOException {
        for (ObjectConverter.Reader<Item> it : readers) {
            it.read(this, reader, ordinal);
        }
        URI = ItemConverter.buildURI(reader, Invoicenumber, Index);
    }

    /**
     * Overwrites only the slots at the given column positions; other slots keep what the caller
     * put there, such as the converter's skip readers. The int columns parse without the ordinal.
     */
    public static void __configureConverter(ObjectConverter.Reader<Item>[] readers, int InvoicenumberIndex, int IndexIndex, int productIndex, int costIndex,
            int quantityIndex, int taxGroupIndex, int discountIndex) {
        readers[InvoicenumberIndex] = (self, reader, ordinal) -> self.Invoicenumber = StringConverter.parse(reader, ordinal, false);
        readers[IndexIndex] = (self, reader, ordinal) -> self.Index = IntConverter.parse(reader);
        readers[productIndex] = (self, reader, ordinal) -> self.product = StringConverter.parse(reader, ordinal, false);
        readers[costIndex] = (self, reader, ordinal) -> self.cost = DecimalConverter.parse(reader, false);
        readers[quantityIndex] = (self, reader, ordinal) -> self.quantity = IntConverter.parse(reader);
        readers[taxGroupIndex] = (self, reader, ordinal) -> self.taxGroup = DecimalConverter.parse(reader, false);
        readers[discountIndex] = (self, reader, ordinal) -> self.discount = DecimalConverter.parse(reader, false);
    }
}
