/*
 * One subscription's settings, whose dataNode elements carry names. publishingInterval is 0 and
 * name is null when their elements are absent, as in an empty <subscription/>.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class OPCUASubscriptionConfig {
	private String name;
	/** milliseconds */
	private int publishingInterval;
	@XmlElement(name = "dataNode")
	private List<OPCUADataNodeConfig> dataNodes = new ArrayList<OPCUADataNodeConfig>();

	public String getName() {
		return name;
	}

	public int getPublishingInterval() {
		return publishingInterval;
	}

	public List<OPCUADataNodeConfig> getDataNodes() {
		return dataNodes;
	}
}
