// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres;

import org.revenj.patterns.Query;
import org.revenj.patterns.ServiceLocator;

import java.sql.Connection;

public interface QueryProvider {
	<T> Query<T> query(Connection connection, ServiceLocator locator, Class<T> manifest);
}
