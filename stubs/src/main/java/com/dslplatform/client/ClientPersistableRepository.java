// Stand-in for the outside com.dslplatform package, written from this project's calls.
package com.dslplatform.client;

import com.dslplatform.patterns.AggregateRoot;
import com.dslplatform.patterns.ServiceLocator;

import java.util.Map;
import java.util.HashMap;

/** Stands in for the remote service as well: items live in memory, keyed by their URI. */
public class ClientPersistableRepository<T extends AggregateRoot> {
	private final Map<String, T> items = new HashMap<>();

	public ClientPersistableRepository(final Class<T> manifest, final ServiceLocator locator) {
	}

	public String insert(final T item) {
		items.put(item.getURI(), item);
		return item.getURI();
	}

	public T find(final String uri) {
		return items.get(uri);
	}
}
