/*
 * Holds a text message and an int version as a value object that writes itself to JSON by hand and
 * reads itself back through JsonReader. The constructors and setMessage keep message non-null,
 * which hashCode and equals rely on, and deserialization turns a missing or null message into an
 * empty string. serialize brackets the member writer with braces. The static deserialize uses the
 * first token to choose a single object, an array through JSON_READER, or null.
 */
package hr.fenroria.benchmark.SmallObjects;

import com.dslplatform.client.json.JsonObject;
import com.dslplatform.client.json.JsonReader;
import com.dslplatform.client.json.NumberConverter;
import com.dslplatform.client.json.StringConverter;
import com.dslplatform.patterns.ServiceLocator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

public final class Message implements Serializable, JsonObject {
	private static final long serialVersionUID = 9895946L;
	private String message;
	private int version;

	public Message(String message, int version) {
		this.setMessage(message);
		this.setVersion(version);
	}

	public Message() {
		this.message = "";
		this.version = 0;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		hash = (31 * hash) + 360502915;
		// Calls message.hashCode with no null check, relying on every construction path keeping
		// message non-null.
		hash = (31 * hash) + message.hashCode();
		hash = (31 * hash) + version;
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;

		if (!(o instanceof Message)) return false;

		final Message _other = (Message) o;

		// Dereferences message directly, which also relies on the non-null rule.
		if (!message.equals(_other.message)) return false;
		if (version != _other.version) return false;
		return true;
	}

	@Override
	public String toString() {
		return "Message(" + message + ',' + version + ')';
	}

	// reserved for internal use by the framework
	@JsonCreator
	private Message(
			@JsonProperty("_helper") boolean forSerialization,
			@JsonProperty("message") final String _message,
			@JsonProperty("version") final int _version) {
		// Jackson may pass null for an absent message, and mapping it to "" keeps the rule that
		// setMessage enforces.
		this.message = _message == null ? "" : _message;
		this.version = _version;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	public Message setMessage(String _message) {
		if (_message == null) throw new IllegalArgumentException("Property \"message\" cannot be null!");
		this.message = _message;
		return this;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	public Message setVersion(int _version) {
		this.version = _version;
		return this;
	}

	@Override
	public void serialize(Writer _writer, final boolean minimal) throws IOException {
		_writer.write('{');
		__serializeJsonObject(_writer, minimal, false);
		_writer.write('}');
	}

	/**
	 * Writes the members without braces and puts a comma before each one once next or an earlier
	 * member is set. In minimal mode the empty string and zero are left out: Message("", 3) gives
	 * {"version":3} minimal and {"message":"","version":3} otherwise.
	 */
	void __serializeJsonObject(Writer _writer, final boolean minimal, boolean next) throws IOException {
		boolean _next = next;
		if (message != null && !message.isEmpty()) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"message\":");
			StringConverter.serialize(message, _writer);
		} else if (!minimal) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"message\":\"\"");
		}
		if (version != 0) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"version\":");
			NumberConverter.serialize(version, _writer);
		} else if (!minimal) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"version\":0");
		}
	}

	/**
	 * Adapter the reader calls to build each element when a JSON array of Message is deserialized.
	 */
	public static JsonReader.ReadJsonObject<Message> JSON_READER = new JsonReader.ReadJsonObject<Message>() {
		@Override
		public Message deserialize(final JsonReader reader, final ServiceLocator locator) throws IOException {
			return new Message(reader, locator);
		}
	};

	@SuppressWarnings("unused")
	private Message(final JsonReader reader, final ServiceLocator locator) throws IOException {
		String _message = "";
		int _version = 0;
		byte nextToken = reader.getNextToken();
		fillObject:
		if (nextToken == '}') {
		} else {
			// The integer fillName returns for the member name picks the field in the switch, and
			// unmatched names have their values skipped.
			final int _name = reader.fillName();
			nextToken = reader.getNextToken();
			// A JSON null keeps the default, while any other token starting with n fails.
			if (nextToken == 'n') {
				if (reader.wasNull()) nextToken = reader.getNextToken();
				else {
					throw new IOException("Expecting 'u' (as null) at position " + reader.positionInStream() + ". Found " + (char) nextToken);
				}
			} else {
				switch (_name) {
					case 619841764:
						_message = StringConverter.deserialize(reader);
						nextToken = reader.getNextToken();
						break;
					case 1181855383:
						_version = NumberConverter.deserializeInt(reader);
						nextToken = reader.moveToNextToken();
						break;
					default:
						nextToken = reader.skip();
						break;
				}
			}
			// Reads members while commas follow, then requires the closing brace.
			while (nextToken == ',') {
				reader.getNextToken();
				final int name = reader.fillName();
				nextToken = reader.getNextToken();
				if (nextToken == 'n') {
					if (reader.wasNull()) nextToken = reader.getNextToken();
					else {
						throw new IOException("Expecting 'u' (as null) at position " + reader.positionInStream() + ". Found " + (char) nextToken);
					}
				} else {
					switch (name) {
						case 619841764: {
							_message = StringConverter.deserialize(reader);
							nextToken = reader.getNextToken();
						}
						continue;
						case 1181855383: {
							_version = NumberConverter.deserializeInt(reader);
							nextToken = reader.moveToNextToken();
						}
						continue;
						default:
							nextToken = reader.skip();
					}
				}
			}
			if (nextToken != '}') {
				throw new IOException("Expecting '}' at position " + reader.positionInStream() + ". Found " + (char) nextToken);
			}
			break fillObject;
		}
		this.message = _message;
		this.version = _version;
	}

	public static Object deserialize(final JsonReader reader, final ServiceLocator locator) throws IOException {
		// An array goes to deserializeNullableCollection with JSON_READER, an object gives one
		// Message, a literal null gives null, and any other token fails.
		byte nextToken = reader.getNextToken();
		switch (nextToken) {
			case '[':
				return reader.deserializeNullableCollection(JSON_READER);
			case '{':
				return new Message(reader, locator);
			case 'n':
				if (reader.wasNull()) return null;
				else {
					throw new IOException("Invalid null value found at: " + reader.positionInStream());
				}
			default:
				throw new IOException("Invalid char value found at: " + reader.positionInStream() + ". Expecting null, { or [. Found: " + (char) reader.last());
		}
	}
}
