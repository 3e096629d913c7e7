// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres;

import org.revenj.postgres.converters.PostgresTuple;

import java.io.IOException;

public interface ObjectConverter<T> {
	T from(PostgresReader reader) throws IOException;

	T from(PostgresReader reader, int context) throws IOException;

	PostgresTuple to(T item);

	interface Reader<T> {
		void read(T self, PostgresReader reader, int context) throws IOException;
	}

	/** One column of one table, view or type, as "-NGS-".load_type_info() lists it. */
	class ColumnInfo {
		public final String typeSchema;
		public final String typeName;
		public final String columnName;
		public final String columnSchema;
		public final String columnType;
		public final short order;
		public final boolean isNotNull;
		public final boolean isNgsGenerated;

		public ColumnInfo(String typeSchema, String typeName, String columnName, String columnSchema, String columnType,
				short order, boolean isNotNull, boolean isNgsGenerated) {
			this.typeSchema = typeSchema;
			this.typeName = typeName;
			this.columnName = columnName;
			this.columnSchema = columnSchema;
			this.columnType = columnType;
			this.order = order;
			this.isNotNull = isNotNull;
			this.isNgsGenerated = isNgsGenerated;
		}
	}
}
