// Stand-in for the gateway host's machine adapter API (not served by any registry).
package com.ge.dspmicro.machinegateway.api.adapter;

public enum MachineAdapterState {
	NotStarted, Connecting, Connected, Stopping, Stopped
}
