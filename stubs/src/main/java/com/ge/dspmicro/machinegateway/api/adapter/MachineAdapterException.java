// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

public class MachineAdapterException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MachineAdapterException(String message) {
		super(message);
	}

	public MachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
