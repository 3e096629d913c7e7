// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.util.function.Predicate;

public interface Specification<T> extends Predicate<T> {
}
