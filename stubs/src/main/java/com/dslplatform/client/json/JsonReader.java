// Stand-in for the outside com.dslplatform package, written from this project's calls.
package com.dslplatform.client.json;

import com.dslplatform.patterns.ServiceLocator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

/** Reads a JSON text from its UTF-8 bytes; last() is the current token, the position is just after it. */
public class JsonReader {
	public interface ReadJsonObject<T> {
		T deserialize(JsonReader reader, ServiceLocator locator) throws IOException;
	}

	private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9][0-9]*)");
	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

	private final byte[] buffer;
	private final ServiceLocator locator;
	private int position;
	private byte last;

	public JsonReader(final byte[] buffer, final ServiceLocator locator) {
		this.buffer = buffer;
		this.locator = locator;
	}

	public byte last() {
		return last;
	}

	public int positionInStream() {
		return position;
	}

	IOException error(final String what) {
		return new IOException(what + " at position " + position);
	}

	byte read() throws IOException {
		if (position >= buffer.length) throw error("Unexpected end of JSON");
		return last = buffer[position++];
	}

	public byte getNextToken() throws IOException {
		while (position < buffer.length && " \t\n\r".indexOf(buffer[position]) >= 0) position++;
		return read();
	}

	public byte moveToNextToken() throws IOException {
		return getNextToken();
	}

	/** The current token opens a member name: reads it and the ':' after it, returns its FNV-1a hash. */
	public int fillName() throws IOException {
		if (last != '"') throw error("Expecting '\"' for member name");
		int hash = 0x811C9DC5;
		for (final byte b : StringConverter.deserialize(this).getBytes(StandardCharsets.UTF_8)) {
			hash = (hash ^ (b & 0xff)) * 0x01000193;
		}
		if (getNextToken() != ':') throw error("Expecting ':' after member name");
		return hash;
	}

	public boolean wasNull() throws IOException {
		if (last != 'n' || position + 3 > buffer.length
				|| buffer[position] != 'u' || buffer[position + 1] != 'l' || buffer[position + 2] != 'l') return false;
		position += 3;
		last = 'l';
		return true;
	}

	/** Reads the number that starts at the current token, stopping right after it. */
	String readNumber(final boolean integer) throws IOException {
		final int start = position - 1;
		while (position < buffer.length && "0123456789+-.eE".indexOf(buffer[position]) >= 0) position++;
		final String text = new String(buffer, start, position - start, StandardCharsets.ISO_8859_1);
		if (!(integer ? INTEGER : NUMBER).matcher(text).matches()) throw error("Invalid number '" + text + "'");
		last = buffer[position - 1];
		return text;
	}

	/** Skips the whole value that starts at the current token and returns the token after it. */
	public byte skip() throws IOException {
		skipValue();
		return getNextToken();
	}

	private void skipValue() throws IOException {
		switch (last) {
			case '"' -> StringConverter.deserialize(this);
			case 't' -> literal("true");
			case 'f' -> literal("false");
			case 'n' -> literal("null");
			case '{', '[' -> {
				final boolean object = last == '{';
				final byte end = (byte) (object ? '}' : ']');
				if (getNextToken() != end) {
					while (true) {
						if (object) {
							fillName();
							getNextToken();
						}
						skipValue();
						if (getNextToken() != ',') break;
						getNextToken();
					}
				}
				if (last != end) throw error("Expecting '" + (char) end + "'");
			}
			default -> readNumber(false);
		}
	}

	private void literal(final String word) throws IOException {
		for (int i = 1; i < word.length(); i++) {
			if (read() != word.charAt(i)) throw error("Invalid literal, expecting '" + word + "'");
		}
	}

	/** The current token is '['; each element is null or an object read by the given reader. */
	public <T> ArrayList<T> deserializeNullableCollection(final ReadJsonObject<T> reader) throws IOException {
		if (last != '[') throw error("Expecting '[' for collection start");
		final ArrayList<T> result = new ArrayList<>();
		if (getNextToken() == ']') return result;
		while (true) {
			if (last == '{') result.add(reader.deserialize(this, locator));
			else if (wasNull()) result.add(null);
			else throw error("Expecting '{' or null in collection");
			if (getNextToken() != ',') break;
			getNextToken();
		}
		if (last != ']') throw error("Expecting ']' for collection end");
		return result;
	}
}
