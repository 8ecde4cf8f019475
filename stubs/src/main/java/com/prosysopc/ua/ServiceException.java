// Stand-in for the OPC UA library's exception (not served by any registry): a failed service call.
package com.prosysopc.ua;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
