/*
 * Root of the JAXB binding: unmarshalling fills clientConfig from <clientConfig> and the lists
 * from repeated <dataNode> and <subscription> elements. clientConfig stays null when its element
 * is missing.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// The adapter's XML file: the server, the data nodes and the subscriptions.
@XmlRootElement(name = "opcuaMachineAdapterConfig")
public class OPCUAMachineAdapterConfig {
	private OPCUAClientConfig clientConfig;
	/**
	 * The lists start empty, so a file without such elements gives empty lists rather than null.
	 * The getters return the lists themselves, not copies.
	 */
	@XmlElement(name = "dataNode")
	private List<OPCUADataNodeConfig> dataNodeConfigs = new ArrayList<OPCUADataNodeConfig>();
	@XmlElement(name = "subscription")
	private List<OPCUASubscriptionConfig> subscriptionConfigs = new ArrayList<OPCUASubscriptionConfig>();

	public OPCUAClientConfig getClientConfig() {
		return clientConfig;
	}

	public List<OPCUADataNodeConfig> getDataNodeConfigs() {
		return dataNodeConfigs;
	}

	public List<OPCUASubscriptionConfig> getSubscriptionConfigs() {
		return subscriptionConfigs;
	}
}
