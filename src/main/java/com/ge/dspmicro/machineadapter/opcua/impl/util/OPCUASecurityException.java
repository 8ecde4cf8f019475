/*
 * A checked exception, so keystore loading and the validator's constructor must declare it. The
 * two-argument form keeps the underlying cause.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.util;

// The keystore, certificate or key for a secure connection could not be had.
public class OPCUASecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public OPCUASecurityException(String message) {
		super(message);
	}

	public OPCUASecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
