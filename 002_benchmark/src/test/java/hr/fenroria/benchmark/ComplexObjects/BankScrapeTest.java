/*
 * Exercises the ComplexObjects BankScrape repository against a live database: combined persist
 * calls, single insert and update, and search with paging and specifications. Each test starts
 * from an empty table through Db.clean. Fixtures come from scrape, whose id becomes the URI and
 * whose day picks the timestamp that FindBy filters on. The odd-ranking search expects rankings to
 * follow the ids.
 */
package hr.fenroria.benchmark.ComplexObjects;

import static hr.fenroria.benchmark.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import hr.fenroria.benchmark.Complex.Currency;
import hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.revenj.patterns.Specification;

class BankScrapeTest {
	private BankScrapeRepository repository;

	@BeforeEach
	void setUp() throws Exception {
		// Truncating before each test lets URIs such as "1" be inserted again.
		repository = clean("\"ComplexObjects\".\"BankScrape_entity\"").resolve(BankScrapeRepository.class);
	}

	/** Quotes, backslashes, commas, parentheses, NULLs, empty lists and hstore in every layer. */
	static BankScrape scrape(int id, int day) {
		// HashMap, because the fixture stores a null value, which Map.of rejects.
		Map<String, String> info = new HashMap<>();
		info.put("k\"ey, (1)", "v\\al\"");
		info.put("none", null);
		// Mutable lists, because the tests later remove accounts and clear transactions.
		List<Transaction> transactions = new ArrayList<>(List.of(
			new Transaction(LocalDate.of(2026, 2, day), "a\"b\\c,(d)", Currency.USD, new BigDecimal("-1.50")),
			new Transaction(LocalDate.of(2026, 3, day), null, Currency.Other, BigDecimal.ZERO)));
		List<Account> accounts = new ArrayList<>(List.of(
			new Account(new BigDecimal("10.25"), "HR-1", "x\"y", null, transactions),
			new Account(BigDecimal.ONE, "", "NULL", "{}", new ArrayList<>())));
		return new BankScrape(id, accounts, URI.create("http://bank.hr/a?b=c"), at(9), info, "ext,\"id\")", id,
			Set.of("t,1", "NULL", "a)b", "c}", ""), at(day));
	}

	@Test
	void persistInsertsUpdatesAndDeletesInOneCall() throws IOException {
		BankScrape first = scrape(1, 1), second = scrape(2, 2), third = scrape(3, 3);
		// Different ids make the two scrapes unequal, so the set keeps both.
		assertEquals(2, new HashSet<>(List.of(first, second)).size());
		// Only inserts return URIs, one per inserted scrape in order, and each URI is the id as
		// text.
		assertArrayEquals(new String[] { "1", "2" }, repository.persist(List.of(first, second), null, null));
		second.setTags(null).setInfo(Map.of()).setExternalId(null).getAccounts().remove(0);
		// A single call inserts third, updates second with no old value supplied, and deletes
		// first; only the inserted URI comes back.
		assertArrayEquals(new String[] { "3" }, repository.persist(List.of(third), List.of(new SimpleEntry<>(null, second)), List.of(first)));
		// Asking for a deleted URI is not an error: find returns just the rows that exist.
		List<BankScrape> found = repository.find(new String[] { "1", "2", "3" });
		assertEquals(set("2", "3"), uris(found, BankScrape::getURI));
		// deepEquals shows that the null tags, empty info and removed account were stored as set.
		for (BankScrape it : found) assertTrue(it.deepEquals(it.getId() == 2 ? second : third));
		// Deleting first a second time fails because its row is gone.
		IOException missing = assertThrows(IOException.class, () -> repository.persist(null, null, List.of(first)));
		assertEquals("Unable to delete BankScrape with URI 1: not found", missing.getMessage());
	}

	@Test
	void insertAndUpdate() throws IOException {
		BankScrape scrape = scrape(5, 5);
		assertEquals("5", repository.insert(scrape));
		scrape.setRanking(7).getAccounts().get(0).getTransactions().clear();
		repository.update(null, scrape);
		assertTrue(repository.find("5").get().deepEquals(scrape));
		BankScrape gone = scrape(6, 6);
		repository.insert(gone);
		// Persist with only a delete list removes the row, so the following update finds nothing.
		repository.persist(null, null, List.of(gone));
		IOException missing = assertThrows(IOException.class, () -> repository.update(gone, gone));
		assertEquals("Unable to update BankScrape with URI 6: not found", missing.getMessage());
	}

	@Test
	void searchAllFindByAndOtherSpecification() throws IOException {
		repository.persist(List.of(scrape(1, 1), scrape(2, 2), scrape(3, 3)), null, null);
		assertEquals(3, repository.search(Optional.empty(), Optional.empty(), Optional.empty()).size());
		// Limit 2 after skipping 1 of the 3 rows.
		List<BankScrape> page = repository.search(Optional.empty(), Optional.of(2), Optional.of(1));
		assertEquals(2, page.size());
		// The page must not contain the single row returned without an offset, which shows the
		// offset skipped it.
		assertFalse(uris(page, BankScrape::getURI).containsAll(uris(repository.search(Optional.empty(), Optional.of(1), Optional.empty()), BankScrape::getURI)));
		BankScrape.FindBy findBy = new BankScrape.FindBy(at(2), at(3));
		// Both bounds count, so days 2 and 3 both match.
		assertEquals(set("2", "3"), uris(repository.search(Optional.of(findBy), Optional.empty(), Optional.empty()), BankScrape::getURI));
		assertEquals(set("2", "3"), uris(repository.query(findBy).list(), BankScrape::getURI));
		Specification<BankScrape> odd = it -> it.getRanking() % 2 == 1;
		// Of rankings 1, 2 and 3 the odd ones are 1 and 3; skipping one and taking one leaves 3.
		assertEquals(set("3"), uris(repository.search(Optional.of(odd), Optional.of(1), Optional.of(1)), BankScrape::getURI));
	}
}
