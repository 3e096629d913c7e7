// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.jinq.transform;

import java.util.HashMap;
import java.util.Map;

/** Keeps the mapping of model classes to data sources, getters to columns and enums to types. */
public class MetamodelUtil {
	private final Map<Class<?>, String> enums = new HashMap<>();
	private final Map<Class<?>, String> dataSources = new HashMap<>();
	private final Map<String, String> properties = new HashMap<>();

	public void registerEnum(Class<?> manifest, String type) {
		enums.put(manifest, type);
	}

	public void registerDataSource(Class<?> manifest, String source) {
		dataSources.put(manifest, source);
	}

	public void registerProperty(Class<?> manifest, String getter, String column) {
		properties.put(manifest.getName() + "." + getter, column);
	}

	public String dataSource(Class<?> manifest) {
		return dataSources.get(manifest);
	}
}
