/*
 * Holds a decimal x, a float y and a long z as a value object that writes itself to JSON by hand
 * and reads itself back through the framework's JsonReader. Public constructors and setters keep x
 * non-null, and both deserialization paths fall back to zero for a missing or null x. serialize
 * wraps __serializeJsonObject in braces. The static deserialize checks the first token and either
 * builds one object through the private reader constructor or passes JSON_READER to the reader for
 * an array.
 */
package hr.fenroria.benchmark.SmallObjects;

import com.dslplatform.client.json.JsonObject;
import com.dslplatform.client.json.JsonReader;
import com.dslplatform.client.json.NumberConverter;
import com.dslplatform.patterns.ServiceLocator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;

public final class Complex implements Serializable, JsonObject {
	private static final long serialVersionUID = 9895946L;
	private BigDecimal x;
	private float y;
	private long z;

	public Complex(BigDecimal x, float y, long z) {
		this.setX(x);
		this.setY(y);
		this.setZ(z);
	}

	public Complex() {
		this.x = BigDecimal.ZERO;
		this.y = 0;
		this.z = 0;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		hash = (31 * hash) + 689231962;
		// x only adds a fixed 0 term, so values whose x differ only in scale, such as 1.0 and
		// 1.00, still hash alike, which matches equals treating them as equal.
		hash = (31 * hash) + 0;
		// Float.hashCode is based on the same bits as floatToIntBits in equals, so NaN hashes and
		// compares consistently.
		hash = (31 * hash) + Float.valueOf(y).hashCode();
		// Folds the high 32 bits of z onto the low 32, the same mix Long.hashCode uses.
		hash = (31 * hash) + (int) (z ^ (z >>> 32));
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;

		if (!(o instanceof Complex)) return false;

		final Complex _other = (Complex) o;

		// compareTo ignores scale: new BigDecimal("2.50") matches new BigDecimal("2.5"), which
		// BigDecimal.equals would reject.
		if (!(x == _other.x || (x != null && _other.x != null && x.compareTo(_other.x) == 0))) return false;
		// Comparing bits makes NaN equal to NaN and tells 0.0f apart from -0.0f, unlike ==.
		if (Float.floatToIntBits(y) != Float.floatToIntBits(_other.y)) return false;
		if (z != _other.z) return false;
		return true;
	}

	@Override
	public String toString() {
		return "Complex(" + x + ',' + y + ',' + z + ')';
	}

	// reserved for internal use by the framework
	@JsonCreator
	private Complex(
			@JsonProperty("_helper") boolean forSerialization,
			@JsonProperty("x") final BigDecimal _x,
			@JsonProperty("y") final float _y,
			@JsonProperty("z") final long _z) {
		// An absent or null x becomes zero, so Jackson-built objects keep the non-null rule that
		// setX enforces.
		this.x = _x == null ? BigDecimal.ZERO : _x;
		this.y = _y;
		this.z = _z;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("x")
	public BigDecimal getX() {
		return x;
	}

	public Complex setX(BigDecimal _x) {
		if (_x == null) throw new IllegalArgumentException("Property \"x\" cannot be null!");
		this.x = _x;
		return this;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("y")
	public float getY() {
		return y;
	}

	public Complex setY(float _y) {
		this.y = _y;
		return this;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonProperty("z")
	public long getZ() {
		return z;
	}

	public Complex setZ(long _z) {
		this.z = _z;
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
	 * member is set. With minimal set, zero values are left out: Complex(BigDecimal.ZERO, 0, 5)
	 * gives {"z":5}, and otherwise it gives {"x":0,"y":0,"z":5}.
	 */
	void __serializeJsonObject(Writer _writer, final boolean minimal, boolean next) throws IOException {
		boolean _next = next;
		// compareTo also treats 0.00 as zero, so a zero of any scale is written as the literal 0
		// or omitted.
		if (x != null && BigDecimal.ZERO.compareTo(x) != 0) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"x\":");
			NumberConverter.serialize(x, _writer);
		} else if (!minimal) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"x\":0");
		}
		// -0.0f equals 0 and is handled as zero, while NaN is not, so NaN goes to NumberConverter.
		if (y != 0) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"y\":");
			NumberConverter.serialize(y, _writer);
		} else if (!minimal) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"y\":0");
		}
		if (z != 0L) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"z\":");
			NumberConverter.serialize(z, _writer);
		} else if (!minimal) {
			if (_next) _writer.write(',');
			_next = true;
			_writer.write("\"z\":0");
		}
	}

	/**
	 * Adapter the reader calls to build each element when a JSON array of Complex is deserialized.
	 */
	public static JsonReader.ReadJsonObject<Complex> JSON_READER = new JsonReader.ReadJsonObject<Complex>() {
		@Override
		public Complex deserialize(final JsonReader reader, final ServiceLocator locator) throws IOException {
			return new Complex(reader, locator);
		}
	};

	@SuppressWarnings("unused")
	private Complex(final JsonReader reader, final ServiceLocator locator) throws IOException {
		BigDecimal _x = BigDecimal.ZERO;
		float _y = 0;
		long _z = 0L;
		byte nextToken = reader.getNextToken();
		fillObject:
		if (nextToken == '}') {
		} else {
			// The integer fillName returns for the member name picks the field in the switch, and
			// a name with no matching case has its value skipped.
			final int _name = reader.fillName();
			nextToken = reader.getNextToken();
			// A JSON null leaves the field at its default, while any other token starting with n
			// fails.
			if (nextToken == 'n') {
				if (reader.wasNull()) nextToken = reader.getNextToken();
				else {
					throw new IOException("Expecting 'u' (as null) at position " + reader.positionInStream() + ". Found " + (char) nextToken);
				}
			} else {
				switch (_name) {
					case -49524601:
						_x = NumberConverter.deserializeDecimal(reader);
						nextToken = reader.moveToNextToken();
						break;
					case -66302220:
						_y = NumberConverter.deserializeFloat(reader);
						nextToken = reader.moveToNextToken();
						break;
					case -15969363:
						_z = NumberConverter.deserializeLong(reader);
						nextToken = reader.moveToNextToken();
						break;
					default:
						nextToken = reader.skip();
						break;
				}
			}
			// Each further member follows a comma, and the first token that is not a comma must
			// close the object.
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
						case -49524601: {
							_x = NumberConverter.deserializeDecimal(reader);
							nextToken = reader.moveToNextToken();
						}
						continue;
						case -66302220: {
							_y = NumberConverter.deserializeFloat(reader);
							nextToken = reader.moveToNextToken();
						}
						continue;
						case -15969363: {
							_z = NumberConverter.deserializeLong(reader);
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
		this.x = _x;
		this.y = _y;
		this.z = _z;
	}

	public static Object deserialize(final JsonReader reader, final ServiceLocator locator) throws IOException {
		// An array goes to deserializeNullableCollection with JSON_READER, an object gives one
		// Complex, a literal null gives null, and anything else fails.
		byte nextToken = reader.getNextToken();
		switch (nextToken) {
			case '[':
				return reader.deserializeNullableCollection(JSON_READER);
			case '{':
				return new Complex(reader, locator);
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
