// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres;

public interface PostgresBuffer {
	void initBuffer();

	void addToBuffer(char c);

	String bufferToString();
}
