// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Captures its type argument, e.g. new Generic<ObjectConverter<Post>>(){}.type. */
public abstract class Generic<T> {
	public final Type type;

	protected Generic() {
		type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	public T resolve(ServiceLocator locator) {
		return (T) locator.resolve(type);
	}
}
