/*
 * Runs InvoiceRepository through insert, update, delete, find, paged search and both kinds of
 * Specification. Each test starts from the repository that setUp resolves after clean is given the
 * quoted table name. The invoice helper builds every test object. URIs are checked as sets, and
 * read-back objects are compared with deepEquals against the local ones. A local object is only
 * compared after it has been persisted.
 */
package hr.fenroria.benchmark.StandardObjects;

import static hr.fenroria.benchmark.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import hr.fenroria.benchmark.StandardObjects.repositories.InvoiceRepository;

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
		repository = clean("\"StandardObjects\".\"Invoice_entity\"").resolve(InvoiceRepository.class);
	}

	/**
	 * Version sets the day of the April date and feeds at(version), so it must stay within 1 to 30
	 * for LocalDate.of. The items go into an ArrayList and not List.of, because insertAndUpdate
	 * removes from the list and List.of would throw.
	 */
	static Invoice invoice(String number, int version) {
		List<Item> items = new ArrayList<>(List.of(
			new Item("a\"b\\c, (d)", new BigDecimal("1.10"), 3, new BigDecimal("25"), BigDecimal.ZERO),
			new Item("", BigDecimal.ONE, 0, BigDecimal.TEN, new BigDecimal("0.5"))));
		return new Invoice(number, LocalDate.of(2026, 4, version), new BigDecimal("100.00"), null, false, version,
			new BigDecimal("25.00"), null, at(1), at(version), items);
	}

	@Test
	void persistInsertsUpdatesAndDeletesInOneCall() throws IOException {
		// The numbers hold a dash, an apostrophe, a comma and quotes, and the assertion below
		// shows that each URI equals its number unchanged.
		Invoice first = invoice("I-1", 1), second = invoice("I'2", 2), third = invoice("I,\"3\"", 3);
		assertArrayEquals(new String[] { "I-1", "I'2" }, repository.persist(List.of(first, second), null, null));
		// The update sets paid, canceled and a reference with a backslash and quotes, and empties
		// the items, so the stored item list must shrink to nothing.
		second.setPaid(at(5)).setCanceled(true).setReference("ref \\ \"x\"").setItems(new ArrayList<>());
		repository.persist(List.of(third), List.of(new SimpleEntry<>(null, second)), List.of(first));
		List<Invoice> found = repository.find(new String[] { "I-1", "I'2", "I,\"3\"" });
		assertEquals(set("I'2", "I,\"3\""), uris(found, Invoice::getURI));
		// Version tells the two results apart, since second was built with 2 and third with 3.
		for (Invoice it : found) assertTrue(it.deepEquals(it.getVersion() == 2 ? second : third));
	}

	@Test
	void insertAndUpdate() throws IOException {
		Invoice invoice = invoice("I-5", 5);
		assertEquals("I-5", repository.insert(invoice));
		// Removing index 1 leaves one item, and the total gets a third decimal place. The
		// deepEquals after find needs both changes stored.
		invoice.setTotal(new BigDecimal("7.125")).getItems().remove(1);
		// A null old value goes through the default update into persist as a single update entry.
		repository.update(null, invoice);
		assertTrue(repository.find("I-5").get().deepEquals(invoice));
		Invoice missing = invoice("I-6", 6);
		IOException error = assertThrows(IOException.class, () -> repository.update(missing, missing));
		assertEquals("Unable to update Invoice with URI I-6: not found", error.getMessage());
	}

	@Test
	void searchAllFindByAndOtherSpecification() throws IOException {
		repository.persist(List.of(invoice("I-1", 1), invoice("I-2", 2), invoice("I-3", 3)), null, null);
		// Limit 1 with offset 2 over three rows leaves exactly one.
		assertEquals(1, repository.search(Optional.empty(), Optional.of(1), Optional.of(2)).size());
		Invoice.FindBy findBy = new Invoice.FindBy(1, 2);
		assertEquals(set("I-1", "I-2"), uris(repository.search(Optional.of(findBy), Optional.empty(), Optional.empty()), Invoice::getURI));
		// FindBy(1, 2) and FindBy(2, 3) return the invoices built with those versions. Over these
		// three rows both bounds count as included, whether given to search or to query.
		assertEquals(set("I-2", "I-3"), uris(repository.query(new Invoice.FindBy(2, 3)).list(), Invoice::getURI));
		// The lambda is plain Java, and of versions 1 to 3 it keeps 1 and 3.
		Specification<Invoice> odd = it -> it.getVersion() % 2 == 1;
		assertEquals(set("I-1", "I-3"), uris(repository.search(Optional.of(odd), Optional.empty(), Optional.empty()), Invoice::getURI));
	}
}
