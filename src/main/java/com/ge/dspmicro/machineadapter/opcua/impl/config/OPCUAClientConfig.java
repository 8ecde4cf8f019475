/*
 * The server endpoint URL, filled from <serverUri> by JAXB field binding.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

public class OPCUAClientConfig {
	private String serverUri;

	public String getServerUri() {
		return serverUri;
	}
}
