// Stand-in for the OPC UA library's DataValue (not served by any registry): a value with its status.
package org.opcfoundation.ua.builtintypes;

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
