// Stand-in: the OPC UA library's Variant (no registry serves it).
package org.opcfoundation.ua.builtintypes;

public class Variant {
	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Object getValue() { return value; }
}
