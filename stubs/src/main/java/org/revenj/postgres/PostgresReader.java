// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres;

import org.revenj.patterns.ServiceLocator;

/**
 * Walks the text form of one PostgreSQL value. A value quoted at context C (the number of
 * characters one quote takes at its depth) holds a literal quote or backslash as 2C characters,
 * the last being the character; its closing quote is C characters followed by a separator.
 */
public final class PostgresReader implements PostgresBuffer, AutoCloseable {
	public final ServiceLocator locator;
	private final StringBuilder buffer = new StringBuilder();
	private String input = "";
	private int position;
	private int last;
	private boolean inArray;

	private PostgresReader(ServiceLocator locator) {
		this.locator = locator;
	}

	public static PostgresReader create(ServiceLocator locator) {
		return new PostgresReader(locator);
	}

	public void process(String value) {
		input = value;
		position = 0;
		last = -1;
		inArray = false;
	}

	/** The next character, or -1 past the end. */
	public int read() {
		last = position < input.length() ? input.charAt(position) : -1;
		position++;
		return last;
	}

	/** Skips count characters; when they end a record's opening, its fields come next. */
	public void read(int count) {
		for (int i = 0; i < count; i++) read();
		if (last == '(') inArray = false;
	}

	public int peek() {
		return position < input.length() ? input.charAt(position) : -1;
	}

	/** The character read last: after a value it is the separator that ended it. */
	public int last() {
		return last;
	}

	/**
	 * Says whether array elements or record fields come next: an unquoted element ends at a comma
	 * or brace, an unquoted field at a comma or parenthesis.
	 */
	public void inArray(boolean value) {
		inArray = value;
	}

	public boolean inArray() {
		return inArray;
	}

	/** True when an unquoted NULL array element comes next. */
	public boolean nullElement() {
		if (!input.startsWith("NULL", position)) return false;
		int after = position + 4 < input.length() ? input.charAt(position + 4) : -1;
		return after == ',' || after == '}';
	}

	/**
	 * Reads one field or element at the given context with the separator after it. An empty field
	 * is NULL; an unquoted NULL element is handled by the array reader before this.
	 */
	public String readValue(int context) {
		int c = read();
		int end = inArray ? '}' : ')';
		if (c == ',' || c == end || c == -1) return null;
		StringBuilder value = new StringBuilder();
		if (c != '"' && c != '\\') {
			while (c != ',' && c != end && c != -1) {
				value.append((char) c);
				c = read();
			}
			return value.toString();
		}
		read(context - 1);
		while (true) {
			c = read();
			if (c == -1) return value.toString();
			if (c != '"' && c != '\\') {
				value.append((char) c);
				continue;
			}
			read(context - 1);
			int next = peek();
			if (next != '"' && next != '\\') {
				read();
				return value.toString();
			}
			read(context - 1);
			value.append((char) read());
		}
	}

	@Override
	public void initBuffer() {
		buffer.setLength(0);
	}

	@Override
	public void addToBuffer(char c) {
		buffer.append(c);
	}

	@Override
	public String bufferToString() {
		return buffer.toString();
	}

	@Override
	public void close() {
	}
}
