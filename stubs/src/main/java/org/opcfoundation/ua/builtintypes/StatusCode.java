// Stand-in for the OPC UA library's StatusCode (not served by any registry).
package org.opcfoundation.ua.builtintypes;

public class StatusCode {
	private final long value;

	public StatusCode(long value) {
		this.value = value;
	}

	/** Good when the two severity bits (31 and 30) are both clear. */
	public boolean isGood() {
		return (value & 0xC0000000L) == 0;
	}
}
