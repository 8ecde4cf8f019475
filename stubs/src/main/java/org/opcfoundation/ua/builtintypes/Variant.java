// Stand-in for the OPC UA library's Variant (not served by any registry).
package org.opcfoundation.ua.builtintypes;

public class Variant {
	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Object getValue() { return value; }
}
