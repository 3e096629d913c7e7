// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public final class Utils {
	private Utils() {
	}

	public static final OffsetDateTime MIN_DATE_TIME = OffsetDateTime.of(1, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
}
