// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.util.List;
import java.util.Optional;

public interface SearchableRepository<T> {
	List<T> search(Optional<Specification<T>> specification, Optional<Integer> limit, Optional<Integer> offset);

	Query<T> query(Specification<T> specification);
}
