// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public interface PersistableRepository<T> {
	String[] persist(Collection<T> insert, Collection<Map.Entry<T, T>> update, Collection<T> delete) throws IOException;

	default String insert(T item) throws IOException {
		return persist(Collections.singletonList(item), null, null)[0];
	}

	/** A null old value lets persist take the tracked or stored one. */
	default void update(T old, T changed) throws IOException {
		persist(null, Collections.singletonList(new AbstractMap.SimpleEntry<>(old, changed)), null);
	}
}
