// Stand-in: the OPC UA library's StatusCode (no registry serves it).
package org.opcfoundation.ua.builtintypes;

public class StatusCode {
	private final long value;

	public StatusCode(long value) {
		this.value = value;
	}

	// Good when both severity bits (31, 30) are clear.
	public boolean isGood() {
		return (value & 0xC0000000L) == 0;
	}
}
