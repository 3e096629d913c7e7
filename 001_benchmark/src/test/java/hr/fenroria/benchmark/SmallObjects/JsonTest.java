package hr.fenroria.benchmark.SmallObjects;

import com.dslplatform.client.json.JsonObject;
import com.dslplatform.client.json.JsonReader;
import com.dslplatform.patterns.ServiceLocator;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest {
	static final ServiceLocator LOCATOR = new ServiceLocator() {
		@Override
		public <T> T resolve(Class<T> manifest) {
			throw new IllegalStateException("nothing to resolve: " + manifest);
		}
	};

	static JsonReader reader(String text) {
		return new JsonReader(text.getBytes(StandardCharsets.UTF_8), LOCATOR);
	}

	static String json(JsonObject value, boolean minimal) throws IOException {
		StringWriter writer = new StringWriter();
		value.serialize(writer, minimal);
		return writer.toString();
	}

	@Test
	void fullAndMinimalReadBackThroughBothReaders() throws IOException {
		List<JsonObject> values = List.of(new Message("hello", -7), new Message(),
				new Complex(new BigDecimal("-12.50"), 1.5e-3f, Long.MIN_VALUE), new Complex());
		for (JsonObject value : values) {
			boolean message = value instanceof Message;
			for (boolean minimal : new boolean[] {false, true}) {
				String text = json(value, minimal);
				JsonReader r = reader(text);
				r.getNextToken();
				assertEquals(value, (message ? Message.JSON_READER : Complex.JSON_READER).deserialize(r, LOCATOR), text);
				assertEquals(value, message ? Message.deserialize(reader(text), LOCATOR) : Complex.deserialize(reader(text), LOCATOR), text);
			}
		}
	}

	@Test
	void minimalOmitsDefaultsFullWritesThem() throws IOException {
		assertEquals("{}", json(new Complex(new BigDecimal("0.00"), 0f, 0L), true));
		assertEquals("{\"x\":0,\"y\":0,\"z\":0}", json(new Complex(), false));
		assertEquals("{\"message\":\"\",\"version\":0}", json(new Message(), false));
	}

	@Test
	void staticDeserializeReadsArraysWithNullsAndNull() throws IOException {
		assertEquals(Arrays.asList(new Message("a", 1), null, new Message()),
				Message.deserialize(reader(" [ {\"version\":1 , \"message\":\"a\"}, null,{} ] "), LOCATOR));
		assertEquals(List.of(), Complex.deserialize(reader("[]"), LOCATOR));
		assertNull(Complex.deserialize(reader("null"), LOCATOR));
	}

	@Test
	void unknownMembersAreSkippedAndNullMembersKeepDefaults() throws IOException {
		assertEquals(new Message("m", 2), Message.deserialize(reader(
				"{\"extra\":{\"a\":[1,\"}\\\"\",null,true,{}]},\"message\":\"m\",\"n\":-1.5e3,\"version\":2,\"f\":false}"), LOCATOR));
		assertEquals(new Complex(BigDecimal.ZERO, 0f, 7L),
				Complex.deserialize(reader("{\"x\":null,\"q\":[],\"z\":7,\"y\":null}"), LOCATOR));
	}

	@Test
	void escapesSurviveBothWays() throws IOException {
		Message m = new Message("q\"b\\s\ne\u00e9\u0001/", 1);
		assertEquals(m, Message.deserialize(reader(json(m, true)), LOCATOR));
		assertEquals(new Message("\u00e9\n\"\\", 0),
				Message.deserialize(reader("{\"message\":\"\\u00e9\\n\\\"\\\\\"}"), LOCATOR));
	}

	@Test
	void malformedInputGivesTheCodesOwnErrors() {
		assertTrue(assertThrows(IOException.class, () -> Message.deserialize(reader("5"), LOCATOR))
				.getMessage().startsWith("Invalid char value found at: 1."));
		assertTrue(assertThrows(IOException.class, () -> Complex.deserialize(reader("{\"x\":1 \"z\":2}"), LOCATOR))
				.getMessage().startsWith("Expecting '}' at position"));
		assertTrue(assertThrows(IOException.class, () -> Message.deserialize(reader("{\"message\":nil}"), LOCATOR))
				.getMessage().startsWith("Expecting 'u' (as null)"));
	}
}
