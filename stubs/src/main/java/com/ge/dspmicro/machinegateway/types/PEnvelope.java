// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.types;

public class PEnvelope {
	private final Object value;

	public PEnvelope(Object value) {
		this.value = value;
	}

	public Object getValue() { return value; }
}
