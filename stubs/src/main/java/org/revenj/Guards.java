// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj;

import java.util.Collection;

public final class Guards {
	private Guards() {
	}

	public static void checkNulls(Collection<?> values) {
		if (values == null) return;
		for (Object it : values) {
			if (it == null) throw new IllegalArgumentException("Collection can't contain null elements");
		}
	}

	public static void checkLength(String value, int length) {
		if (value != null && value.length() > length) {
			throw new IllegalArgumentException("Value is longer than " + length + " characters: " + value);
		}
	}

	public static void checkLength(Collection<String> values, int length) {
		for (String it : values) checkLength(it, length);
	}
}
