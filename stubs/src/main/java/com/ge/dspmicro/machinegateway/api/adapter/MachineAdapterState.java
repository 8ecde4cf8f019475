// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

public enum MachineAdapterState {
	NotStarted, Connecting, Connected, Stopping, Stopped
}
