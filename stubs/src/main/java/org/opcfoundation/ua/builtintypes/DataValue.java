// Stand-in: the OPC UA library's DataValue (no registry serves it).
package org.opcfoundation.ua.builtintypes;

/**
 * The OPC Foundation stack's DataValue also carries source and server timestamps; this one holds
 * only a value and a status.
 */
public class DataValue {
	private final Variant value;
	private final StatusCode statusCode;

	public DataValue(Variant value, StatusCode statusCode) {
		this.value = value;
		this.statusCode = statusCode;
	}

	public Variant getValue() { return value; }
	public StatusCode getStatusCode() { return statusCode; }
}
