/*
 * Exercises the ComplexRelations BankScrape repository, where accounts and transactions are child
 * rows keyed by their positions. The main test shows that persist gives child URIs as the scrape
 * id, account position and transaction position joined by '/'. It also shows that updating after
 * removing an account shifts the keys of the remaining children. The second test covers paging,
 * FindBy and a specification.
 */
package hr.fenroria.benchmark.ComplexRelations;

import static hr.fenroria.benchmark.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import hr.fenroria.benchmark.Complex.Currency;
import hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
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
		// The table is truncated with CASCADE, so child rows from earlier tests go too.
		repository = clean("\"ComplexRelations\".\"BankScrape\"").resolve(BankScrapeRepository.class);
	}

	static BankScrape scrape(int id, int day) {
		List<Transaction> transactions = new ArrayList<>(List.of(
			new Transaction(LocalDate.of(2026, 2, day), "a\"b\\c,(d)", Currency.EUR, new BigDecimal("-1.50")),
			new Transaction(LocalDate.of(2026, 3, day), null, Currency.Other, BigDecimal.ZERO)));
		List<Account> accounts = new ArrayList<>(List.of(
			new Account(BigDecimal.ONE, "", "NULL", "{}", new ArrayList<>()),
			new Account(new BigDecimal("10.25"), "HR-1", "x\"y", null, transactions)));
		return new BankScrape(id, accounts, URI.create("http://bank.hr/"), at(9), Map.of("k\"", "v\\"), null, id,
			Set.of("t,1", "a)b"), at(day));
	}

	@Test
	void persistKeysChildrenAndInsertsUpdatesDeletesInOneCall() throws IOException {
		BankScrape first = scrape(1, 1), second = scrape(2, 2), third = scrape(3, 3);
		repository.persist(List.of(first, second), null, null);
		// Second scrape, account 1, transaction 1 gives "2/1/1".
		assertEquals("2/1/1", second.getAccounts().get(1).getTransactions().get(1).getURI());
		// Removing account 0 moves the other account to position 0 once the update is persisted.
		second.getAccounts().remove(0);
		repository.persist(List.of(third), List.of(new SimpleEntry<>(null, second)), List.of(first));
		Transaction moved = second.getAccounts().get(0).getTransactions().get(1);
		// The update re-keyed the object in memory: account position 0, transaction position still
		// 1.
		assertEquals("2/0/1", moved.getURI());
		assertEquals(0, moved.getAccountIndex());
		List<BankScrape> found = repository.find(new String[] { "1", "2", "3" });
		assertEquals(set("2", "3"), uris(found, BankScrape::getURI));
		for (BankScrape it : found) assertTrue(it.deepEquals(it.getId() == 2 ? second : third));
		// Updating the deleted scrape fails with not found.
		IOException missing = assertThrows(IOException.class, () -> repository.update(first, first));
		assertEquals("Unable to update BankScrape with URI 1: not found", missing.getMessage());
	}

	@Test
	void searchAllFindByAndOtherSpecification() throws IOException {
		repository.persist(List.of(scrape(1, 1), scrape(2, 2), scrape(3, 3)), null, null);
		assertEquals(2, repository.search(Optional.empty(), Optional.of(2), Optional.of(1)).size());
		BankScrape.FindBy findBy = new BankScrape.FindBy(at(1), at(2));
		// FindBy from day 1 to day 2 includes both ends.
		assertEquals(set("1", "2"), uris(repository.search(Optional.of(findBy), Optional.empty(), Optional.empty()), BankScrape::getURI));
		assertEquals(set("1", "2"), uris(repository.query(findBy).list(), BankScrape::getURI));
		Specification<BankScrape> odd = it -> it.getRanking() % 2 == 1;
		// Odd rankings 1 and 3, with no limit or offset.
		assertEquals(set("1", "3"), uris(repository.search(Optional.of(odd), Optional.empty(), Optional.empty()), BankScrape::getURI));
	}
}
