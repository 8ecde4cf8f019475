// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

public class PDataValue {
	private final String name;
	private final UUID nodeId;
	private final PEnvelope envelope;
	private final PQuality.QualityEnum quality;
	private URI address;

	public PDataValue(String name, UUID nodeId, PEnvelope envelope, PQuality.QualityEnum quality) {
		this.name = name;
		this.nodeId = nodeId;
		this.envelope = envelope;
		this.quality = quality;
	}

	public PEnvelope getEnvelope() { return envelope; }
	public PQuality.QualityEnum getQuality() { return quality; }
	public void setAddress(URI address) { this.address = address; }

	@Override
	public String toString() {
		return name + " = " + envelope.getValue() + " (" + quality + ")";
	}
}
