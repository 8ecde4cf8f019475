package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUAClientConfig {
	/** e.g. opc.tcp://localhost:12686/milo */
	private String serverUri;

	public String getServerUri() {
		return serverUri;
	}
}
