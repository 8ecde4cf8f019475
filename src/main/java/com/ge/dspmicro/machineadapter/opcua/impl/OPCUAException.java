/*
 * Wraps connect, read, write, subscribe and setup failures together with their cause. It is
 * unchecked, since methods throw it without declaring it.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;

// A failure of the adapter or of its connection to the server.
public class OPCUAException extends MachineAdapterException {
	private static final long serialVersionUID = 1L;

	public OPCUAException(String message, Throwable cause) {
		super(message, cause);
	}
}
