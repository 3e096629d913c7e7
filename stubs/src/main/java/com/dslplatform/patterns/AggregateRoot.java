// Stand-in for the outside com.dslplatform package, written from this project's calls.
package com.dslplatform.patterns;

public interface AggregateRoot {
	String getURI();
}
