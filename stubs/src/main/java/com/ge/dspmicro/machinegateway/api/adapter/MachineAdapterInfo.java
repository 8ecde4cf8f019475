// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

public class MachineAdapterInfo {
	private final String name, pid, description, version;

	public MachineAdapterInfo(String name, String pid, String description, String version) {
		this.name = name;
		this.pid = pid;
		this.description = description;
		this.version = version;
	}

	@Override
	public String toString() {
		return name + " (" + pid + " " + version + "): " + description;
	}
}
