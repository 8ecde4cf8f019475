// Stand-in: the OPC UA library's exception (no registry serves it).
package com.prosysopc.ua;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
