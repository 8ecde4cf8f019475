// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

public interface IMachineAdapter {
	UUID getId();
	MachineAdapterInfo getInfo();
	MachineAdapterState getState();
	List<PDataNode> getNodes();
	PDataValue readData(UUID nodeId) throws MachineAdapterException;
	void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException;
}
