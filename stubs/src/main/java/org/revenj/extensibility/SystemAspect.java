// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.extensibility;

import java.io.IOException;

public interface SystemAspect {
	void configure(Container container) throws IOException;
}
