/*
 * Runs the relational InvoiceRepository through a persist call that inserts, updates and deletes,
 * then find, search and query. The test also checks how item URIs follow an item's place in the
 * list. Each test starts from a repository that setUp resolves after clean is given the
 * "StandardRelations"."Invoice" table. Objects read back are compared with deepEquals against the
 * local ones.
 */
package hr.fenroria.benchmark.StandardRelations;

import static hr.fenroria.benchmark.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.revenj.patterns.Specification;

class InvoiceTest {
	private InvoiceRepository repository;

	@BeforeEach
	void setUp() throws Exception {
		repository = clean("\"StandardRelations\".\"Invoice\"").resolve(InvoiceRepository.class);
	}

	/**
	 * Unlike the StandardObjects helper, paid, the flag and the reference are filled in here. The
	 * update test can then clear them to null.
	 */
	static Invoice invoice(String number, int version) {
		List<Item> items = new ArrayList<>(List.of(
			new Item("a\"b\\c, (d)", new BigDecimal("1.10"), 3, new BigDecimal("25"), BigDecimal.ZERO),
			new Item("", BigDecimal.ONE, 0, BigDecimal.TEN, new BigDecimal("0.5"))));
		return new Invoice(number, LocalDate.of(2026, 4, version), new BigDecimal("100.00"), at(version), true, version,
			new BigDecimal("25.00"), "r", at(1), at(version), items);
	}

	@Test
	void persistKeysItemsAndInsertsUpdatesDeletesInOneCall() throws IOException {
		Invoice first = invoice("I-1", 1), second = invoice("I-2", 2), third = invoice("I-3", 3);
		repository.persist(List.of(first, second), null, null);
		// Removing item 0 leaves the item that was second. After the persist below its URI is
		// "I-2/0", so each item's URI comes from the invoice number and its current index.
		second.getItems().remove(0);
		// Clearing paid and reference checks that values going from set to null survive the
		// update.
		second.setPaid(null).setReference(null);
		repository.persist(List.of(third), List.of(new SimpleEntry<>(null, second)), List.of(first));
		assertEquals("I-2/0", second.getItems().get(0).getURI());
		List<Invoice> found = repository.find(new String[] { "I-1", "I-2", "I-3" });
		assertEquals(set("I-2", "I-3"), uris(found, Invoice::getURI));
		for (Invoice it : found) assertTrue(it.deepEquals(it.getVersion() == 2 ? second : third));
		// first was deleted in the persist above, so updating it finds nothing.
		IOException missing = assertThrows(IOException.class, () -> repository.update(first, first));
		assertEquals("Unable to update Invoice with URI I-1: not found", missing.getMessage());
	}

	@Test
	void searchAllFindByAndOtherSpecification() throws IOException {
		repository.persist(List.of(invoice("I-1", 1), invoice("I-2", 2), invoice("I-3", 3)), null, null);
		// Limit 2 with offset 1 over three rows leaves two.
		assertEquals(2, repository.search(Optional.empty(), Optional.of(2), Optional.of(1)).size());
		Invoice.FindBy findBy = new Invoice.FindBy(2, 3);
		assertEquals(set("I-2", "I-3"), uris(repository.search(Optional.of(findBy), Optional.empty(), Optional.empty()), Invoice::getURI));
		assertEquals(set("I-2", "I-3"), uris(repository.query(findBy).list(), Invoice::getURI));
		Specification<Invoice> even = it -> it.getVersion() % 2 == 0;
		// Only version 2 is even, so limit 3 with offset 0 still gives one row.
		assertEquals(set("I-2"), uris(repository.search(Optional.of(even), Optional.of(3), Optional.of(0)), Invoice::getURI));
	}
}
