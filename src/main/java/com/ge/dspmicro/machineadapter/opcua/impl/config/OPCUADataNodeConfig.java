package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data node: its name and OPC-UA node id. Inside a subscription only the name is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUADataNodeConfig {
	private String name;
	private String stringId;

	public String getName() {
		return name;
	}

	public String getStringId() {
		return stringId;
	}
}
