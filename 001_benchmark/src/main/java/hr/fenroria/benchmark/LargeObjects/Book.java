package hr.fenroria.benchmark.LargeObjects;

import com.dslplatform.patterns.AggregateRoot;

/**
 * The aggregate BookRepository persists: all it holds is the URI given to its constructor.
 */
public final class Book implements AggregateRoot {
	private final String URI;

	public Book(final String URI) {
		this.URI = URI;
	}

	@Override
	public String getURI() {
		return URI;
	}
}
