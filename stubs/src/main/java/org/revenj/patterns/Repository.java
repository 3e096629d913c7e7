// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.util.List;
import java.util.Optional;

public interface Repository<T> extends SearchableRepository<T> {
	List<T> find(String[] uris);

	default Optional<T> find(String uri) {
		List<T> found = find(new String[] { uri });
		return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
	}
}
