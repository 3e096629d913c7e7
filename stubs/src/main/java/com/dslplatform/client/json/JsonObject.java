// Stand-in for the outside com.dslplatform package, written from this project's calls.
package com.dslplatform.client.json;

import java.io.IOException;
import java.io.Writer;

public interface JsonObject {
	void serialize(Writer writer, boolean minimal) throws IOException;
}
