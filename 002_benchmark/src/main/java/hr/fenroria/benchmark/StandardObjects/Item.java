/*
 * Holds one item record (product, cost, quantity, tax group and discount) as a mutable value with
 * chainable setters that reject null. Values arrive either through the public constructors or
 * through the reader constructor. That constructor runs the per-column lambdas that
 * __configureConverter installs into a converter's array, so the array must be filled before any
 * row is parsed. Equality and hashing cover all five fields.
 */
package hr.fenroria.benchmark.StandardObjects;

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
 * Value stored in the "StandardObjects"."Item" composite type; equality covers every field.
 */
public class Item implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private String product;
    private BigDecimal cost;
    private int quantity;
    private BigDecimal taxGroup;
    private BigDecimal discount;

    /**
     * Defaults make every reference field non-null, matching what the setters enforce; quantity
     * stays 0.
     */
    public Item() {
        this.product = "";
        this.cost = BigDecimal.ZERO;
        this.taxGroup = BigDecimal.ZERO;
        this.discount = BigDecimal.ZERO;
    }

    /**
     * Goes through the setters, so a null for any of the four object fields throws
     * IllegalArgumentException before the object can be used.
     */
    public Item(String product, BigDecimal cost, int quantity, BigDecimal taxGroup, BigDecimal discount) {
        setProduct(product);
        setCost(cost);
        setQuantity(quantity);
        setTaxGroup(taxGroup);
        setDiscount(discount);
    }

    /**
     * Field-by-field copy; sharing the String and BigDecimal references is enough because both
     * types are immutable.
     */
    private Item(Item other) {
        this.product = other.product;
        this.cost = other.cost;
        this.quantity = other.quantity;
        this.taxGroup = other.taxGroup;
        this.discount = other.discount;
    }

    @Override
    public Object clone() {
        return new Item(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal items hash alike.
        return Objects.hash(product, cost, quantity, taxGroup, discount);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Item)) return false;
        Item it = (Item) other;
        // BigDecimal.equals compares scale as well as value, so a cost of 1.0 and a cost of 1.00
        // make two items unequal.
        return quantity == it.quantity && Objects.equals(product, it.product) && Objects.equals(cost, it.cost)
            && Objects.equals(taxGroup, it.taxGroup) && Objects.equals(discount, it.discount);
    }

    @Override
    public String toString() {
        // Shows only the product, so two unequal items can print the same.
        return "Item(" + product + ')';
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
     * Skips the default constructor, so a field whose column reader only skips keeps null (or 0
     * for quantity). The readers run in array order, which is column order, because each one
     * consumes its field from the shared reader; ordinal is passed through unchanged.
     */
    public Item(PostgresReader reader, int ordinal, ObjectConverter.Reader<Item>[] readers) throws IOException {
        for (ObjectConverter.Reader<Item> it : readers) {
            it.read(this, reader, ordinal);
        }
    }

    /**
     * Each index is a zero-based column position, and the lambda written at that slot replaces the
     * skip reader the converter put there. Assigning the fields directly bypasses the null checks
     * in the setters.
     */
    public static void __configureConverter(ObjectConverter.Reader<Item>[] readers, int productIndex, int costIndex, int quantityIndex, int taxGroupIndex, int discountIndex) {
        readers[productIndex] = (self, reader, ordinal) -> self.product = StringConverter.parse(reader, ordinal, false);
        readers[costIndex] = (self, reader, ordinal) -> self.cost = DecimalConverter.parse(reader, false);
        readers[quantityIndex] = (self, reader, ordinal) -> self.quantity = IntConverter.parse(reader);
        readers[taxGroupIndex] = (self, reader, ordinal) -> self.taxGroup = DecimalConverter.parse(reader, false);
        readers[discountIndex] = (self, reader, ordinal) -> self.discount = DecimalConverter.parse(reader, false);
    }
}
