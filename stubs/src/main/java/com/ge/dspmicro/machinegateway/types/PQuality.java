// Stand-in for the gateway host's data types (not served by any registry): the members this adapter calls.
package com.ge.dspmicro.machinegateway.types;

public class PQuality {
	public enum QualityEnum { GOOD, BAD }
}
