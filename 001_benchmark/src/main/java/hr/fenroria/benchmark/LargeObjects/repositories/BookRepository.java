/*
 * Gives client-side persistence for Book by binding the generic ClientPersistableRepository to the
 * Book class and the supplied service locator.
 */
package hr.fenroria.benchmark.LargeObjects.repositories;

import com.dslplatform.client.ClientPersistableRepository;
import com.dslplatform.patterns.ServiceLocator;

import hr.fenroria.benchmark.LargeObjects.Book;

public class BookRepository extends ClientPersistableRepository<Book> {
	public BookRepository(final ServiceLocator serviceLocator) {
		super(Book.class, serviceLocator);
	}
}
