// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.extensibility;

import org.revenj.patterns.ServiceLocator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public interface Container extends ServiceLocator {
	/** Registers the instance under its own class. */
	void register(Object instance);

	/** Registers a class that is built through a public constructor whose parameters resolve. */
	void register(Class<?> type);

	void registerInstance(Type type, Object instance, boolean handleClose);

	void registerFactory(Type type, Function<ServiceLocator, ?> factory, boolean singleton);

	/**
	 * Keys are type names, so a parameterized type captured by Generic finds what was registered
	 * under the same parameterized type.
	 */
	class Simple implements Container {
		private final Map<String, Function<ServiceLocator, ?>> factories = new HashMap<>();

		@Override
		public void register(Object instance) {
			registerInstance(instance.getClass(), instance, false);
		}

		@Override
		public void register(Class<?> type) {
			registerFactory(type, locator -> build(type), false);
		}

		@Override
		public void registerInstance(Type type, Object instance, boolean handleClose) {
			factories.put(type.getTypeName(), locator -> instance);
		}

		@Override
		public void registerFactory(Type type, Function<ServiceLocator, ?> factory, boolean singleton) {
			factories.put(type.getTypeName(), factory);
		}

		@Override
		public Object resolve(Type type) {
			Function<ServiceLocator, ?> factory = factories.get(type.getTypeName());
			if (factory == null) throw new IllegalArgumentException("Unable to resolve " + type.getTypeName());
			return factory.apply(this);
		}

		/** Uses the constructor with the most parameters that can all be resolved. */
		private Object build(Class<?> type) {
			Constructor<?> best = null;
			for (Constructor<?> ctor : type.getConstructors()) {
				boolean resolvable = true;
				for (Type arg : ctor.getGenericParameterTypes()) {
					resolvable &= factories.containsKey(arg.getTypeName());
				}
				if (resolvable && (best == null || ctor.getParameterCount() > best.getParameterCount())) best = ctor;
			}
			if (best == null) throw new IllegalArgumentException("No constructor of " + type.getName() + " can be resolved");
			Type[] args = best.getGenericParameterTypes();
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) values[i] = resolve(args[i]);
			try {
				return best.newInstance(values);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to build " + type.getName(), e);
			}
		}
	}
}
