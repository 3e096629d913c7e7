// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.patterns;

public interface AggregateRoot {
	String getURI();
}
