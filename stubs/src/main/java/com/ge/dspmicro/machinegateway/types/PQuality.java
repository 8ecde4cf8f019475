// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.types;

public class PQuality {
	public enum QualityEnum { GOOD, BAD }
}
