/*
 * Checks that Boot.configure wires the service locator for the test database. One test resolves
 * repository and converter interfaces through Generic type tokens and asserts the concrete class
 * returned. The other writes a properties file with a conflicting namespace into the working
 * directory and expects configuration to fail with an exact message.
 */
package hr.fenroria.benchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Repository;
import org.revenj.patterns.SearchableRepository;
import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;

class BootTest {
	@Test
	void locatorResolvesEveryRepositoryAndConverter() throws IOException {
		// Generic anonymous subclasses keep their type argument at runtime, so the locator is
		// asked for the parameterized interface, for example Repository of the relations
		// BankScrape, rather than a raw type.
		ServiceLocator locator = Boot.configure(Db.URL);
		assertInstanceOf(hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository.class,
			new Generic<PersistableRepository<hr.fenroria.benchmark.ComplexObjects.BankScrape>>(){}.resolve(locator));
		assertInstanceOf(hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository.class,
			new Generic<Repository<hr.fenroria.benchmark.ComplexRelations.BankScrape>>(){}.resolve(locator));
		assertInstanceOf(hr.fenroria.benchmark.Simple.repositories.PostRepository.class,
			new Generic<SearchableRepository<hr.fenroria.benchmark.Simple.Post>>(){}.resolve(locator));
		assertInstanceOf(hr.fenroria.benchmark.StandardObjects.repositories.InvoiceRepository.class,
			new Generic<PersistableRepository<hr.fenroria.benchmark.StandardObjects.Invoice>>(){}.resolve(locator));
		assertInstanceOf(hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository.class,
			new Generic<Repository<hr.fenroria.benchmark.StandardRelations.Invoice>>(){}.resolve(locator));
		assertInstanceOf(hr.fenroria.benchmark.Complex.converters.CurrencyConverter.class,
			new Generic<ObjectConverter<hr.fenroria.benchmark.Complex.Currency>>(){}.resolve(locator));
		assertInstanceOf(hr.fenroria.benchmark.StandardRelations.converters.ItemConverter.class,
			new Generic<ObjectConverter<hr.fenroria.benchmark.StandardRelations.Item>>(){}.resolve(locator));
	}

	@Test
	void otherNamespaceInPropertiesFileFails() throws IOException {
		// A relative path, so the file is created in the directory the tests run from.
		Path file = Path.of("revenj.properties");
		Files.writeString(file, "namespace=other.namespace\n");
		try {
			// The exact message names both the namespace being added and the conflicting one found
			// in the file.
			IOException error = assertThrows(IOException.class, () -> Boot.configure(Db.URL));
			assertEquals("Different namespace already defined in Properties file. Trying to add namespace=hr.fenroria.benchmark. Found: other.namespace", error.getMessage());
		} finally {
			// Deleted in finally even when an assertion fails, so later Boot.configure calls do
			// not meet the conflicting namespace.
			Files.delete(file);
		}
	}
}
