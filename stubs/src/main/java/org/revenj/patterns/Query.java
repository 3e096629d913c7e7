// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.io.IOException;
import java.util.List;

public interface Query<T> {
	Query<T> filter(Specification<T> predicate);

	Query<T> skip(int n);

	Query<T> limit(int n);

	List<T> list() throws IOException;
}
