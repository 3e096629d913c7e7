/*
 * Boots a ServiceLocator from a JDBC URL and resolves a BankScrape repository through a Generic
 * type token. It picks the next free id and persists one scrape with two accounts. The scrape is
 * then read back by URI and by FindBy and printed. Next, a Message and a Complex are written to
 * JSON and read back through reader. Last, a Book is stored and found through a BookRepository
 * that gets the same client locator.
 */
package hr.fenroria.benchmark.example;

import hr.fenroria.benchmark.Boot;
import hr.fenroria.benchmark.Complex.Currency;
import hr.fenroria.benchmark.ComplexObjects.Account;
import hr.fenroria.benchmark.ComplexObjects.BankScrape;
import hr.fenroria.benchmark.ComplexObjects.Transaction;
import hr.fenroria.benchmark.LargeObjects.Book;
import hr.fenroria.benchmark.LargeObjects.repositories.BookRepository;
import hr.fenroria.benchmark.SmallObjects.Complex;
import hr.fenroria.benchmark.SmallObjects.Message;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.dslplatform.client.json.JsonObject;
import com.dslplatform.client.json.JsonReader;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Repository;
import org.revenj.patterns.ServiceLocator;

/** One short run of both parts: a BankScrape through PostgreSQL, then JSON and a Book. */
public class Example {
	public static void main(String[] args) throws IOException {
		// The URL comes from the first argument, then from the BENCHMARK_DB variable, then from a
		// local default.
		String url = args.length > 0 ? args[0] : System.getenv().getOrDefault("BENCHMARK_DB",
			"jdbc:postgresql://localhost:5432/benchmark?user=benchmark&password=benchmark");

		ServiceLocator locator = Boot.configure(url);
		Repository<BankScrape> repository = new Generic<Repository<BankScrape>>(){}.resolve(locator);
		// Loads every scrape and adds 1 to the largest id, or uses 1 on an empty table. With ids 1
		// and 4 stored, the new id is 5.
		int id = 1 + repository.search(Optional.empty(), Optional.empty(), Optional.empty()).stream().mapToInt(BankScrape::getId).max().orElse(0);
		// The time is fixed rather than taken from the clock, so every run uses the same value. It
		// is passed twice to the constructor and is both bounds of the FindBy below.
		OffsetDateTime now = OffsetDateTime.of(2026, 12, 17, 12, 0, 0, 0, ZoneOffset.UTC);
		BankScrape scrape = new BankScrape(id, List.of(
			new Account(new BigDecimal("120.50"), "HR12-1001", "Current", null, List.of(
				new Transaction(LocalDate.of(2026, 12, 1), "Salary", Currency.EUR, new BigDecimal("2000.00")),
				new Transaction(LocalDate.of(2026, 12, 3), "Rent, \"flat\"", Currency.EUR, new BigDecimal("-700.00")))),
			new Account(new BigDecimal("15.00"), "HR12-1002", "Savings", "kept", List.of(
				new Transaction(LocalDate.of(2026, 12, 5), "Interest", Currency.USD, new BigDecimal("0.75"))))),
			URI.create("https://bank.example/scrape"), now, Map.of("source", "example"), "ext-" + id, 1, Set.of("demo"), now);
		// persist returns the URIs of the inserted items in order, so [0] belongs to this scrape.
		String uri = new Generic<PersistableRepository<BankScrape>>(){}.resolve(locator).persist(List.of(scrape), null, null)[0];
		print("found by URI " + uri, repository.find(uri).get());
		for (BankScrape it : repository.search(Optional.of(new BankScrape.FindBy(now, now)), Optional.empty(), Optional.empty())) {
			print("found by FindBy", it);
		}

		// Resolves every type to null. It is only handed to the JSON reader, to deserialize and to
		// BookRepository.
		com.dslplatform.patterns.ServiceLocator client = new com.dslplatform.patterns.ServiceLocator() {
			@Override
			public <T> T resolve(Class<T> manifest) {
				return null;
			}
		};
		// The message text holds quotes, so reading it back depends on the escaping in serialize.
		Message message = (Message) Message.deserialize(reader(new Message("Hello, \"JSON\"", 2), client), client);
		Complex complex = (Complex) Complex.deserialize(reader(new Complex(new BigDecimal("1.25"), 2.5f, 3L), client), client);
		System.out.println("JSON read back: " + message + " " + complex);
		BookRepository books = new BookRepository(client);
		// Java evaluates the concatenation left to right, so insert runs before find.
		System.out.println("Book found by URI " + books.insert(new Book("book-1")) + ": " + books.find("book-1").getURI());
	}

	/**
	 * Writes the value with minimal set to false and prints the text. It then gives the reader the
	 * text's UTF-8 bytes.
	 */
	private static JsonReader reader(JsonObject value, com.dslplatform.patterns.ServiceLocator client) throws IOException {
		StringWriter json = new StringWriter();
		value.serialize(json, false);
		System.out.println("JSON: " + json);
		return new JsonReader(json.toString().getBytes(StandardCharsets.UTF_8), client);
	}

	private static void print(String what, BankScrape scrape) {
		System.out.println(what + ": BankScrape " + scrape.getURI() + " created " + scrape.getCreatedAt() + ", tags " + scrape.getTags());
		for (Account account : scrape.getAccounts()) {
			System.out.println("  account " + account.getNumber() + " " + account.getName() + " balance " + account.getBalance());
			for (Transaction t : account.getTransactions()) {
				System.out.println("    " + t.getDate() + " " + t.getDescription() + " " + t.getAmount() + " " + t.getCurrency());
			}
		}
	}
}
