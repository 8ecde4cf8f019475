/*
 * JAXB fills these fields from the element names, and stringId stays null when its element is
 * absent.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

// A data node's name and OPC-UA node id; inside a subscription, the name alone.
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
