// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

public class PDataNode {
	private final UUID nodeId = UUID.randomUUID();
	private final String name;
	private URI address;

	public PDataNode(UUID machineAdapterId, String name) {
		this.name = name;
	}

	public UUID getNodeId() { return nodeId; }
	public String getName() { return name; }
	public URI getAddress() { return address; }
	public void setAddress(URI address) { this.address = address; }
}
