// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj;

import org.revenj.extensibility.Container;
import org.revenj.extensibility.SystemAspect;
import org.revenj.patterns.ServiceLocator;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

public final class Revenj {
	private Revenj() {
	}

	/**
	 * Properties resolve to the given instance and each Connection is a new one from the function.
	 * Then every aspect configures the container.
	 */
	public static Container setup(
			Function<ServiceLocator, Connection> connections,
			Properties properties,
			Optional<ClassLoader> loader,
			Iterator<? extends SystemAspect> aspects) throws IOException {
		Container container = new Container.Simple();
		container.registerInstance(Properties.class, properties, false);
		container.registerFactory(Connection.class, connections, false);
		while (aspects.hasNext()) {
			aspects.next().configure(container);
		}
		return container;
	}
}
