/*
 * CurrencyConverter stores and reads these constants by exact name, so renaming one changes the
 * stored label.
 */
package hr.fenroria.benchmark.Complex;

public enum Currency {
    EUR,
    USD,
    Other
}
