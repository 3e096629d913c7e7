/*
 * Checks that BookRepository hands back the inserted Book's URI, finds that same instance by the
 * URI and returns null for a URI it never stored.
 */
package hr.fenroria.benchmark.LargeObjects;

import com.dslplatform.patterns.ServiceLocator;
import hr.fenroria.benchmark.LargeObjects.repositories.BookRepository;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BookRepositoryTest {
	@Test
	void insertedBookIsFoundByItsUriAndAnUnknownUriFindsNothing() {
		// The locator throws on any resolve call, so the test passes only if construction, insert
		// and find resolve nothing.
		BookRepository repository = new BookRepository(new ServiceLocator() {
			@Override
			public <T> T resolve(Class<T> manifest) {
				throw new IllegalStateException("nothing to resolve: " + manifest);
			}
		});
		Book book = new Book("books/1");
		assertEquals("books/1", repository.insert(book));
		assertSame(book, repository.find("books/1"));
		assertNull(repository.find("books/2"));
	}
}
