// Stand-in for the gateway host's data types (not served by any registry): the members this adapter calls.
package com.ge.dspmicro.machinegateway.types;

public class PEnvelope {
	private final Object value;

	public PEnvelope(Object value) {
		this.value = value;
	}

	public Object getValue() { return value; }
}
