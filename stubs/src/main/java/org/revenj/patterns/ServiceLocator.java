// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.lang.reflect.Type;

public interface ServiceLocator {
	Object resolve(Type type);

	@SuppressWarnings("unchecked")
	default <T> T resolve(Class<T> manifest) {
		return (T) resolve((Type) manifest);
	}
}
