/*
 * Binds a gateway data node to the OPC-UA node id string that OPCUAClientImpl parses for reads,
 * writes and monitored items. toString gives "name (id)", which error messages show.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataNode;

// A data node with the OPC-UA node id it reads, e.g. ns=2;s=HelloWorld/ScalarTypes/Int32.
public class OPCUADataNode extends PDataNode {
	private final String stringId;

	public OPCUADataNode(UUID machineAdapterId, String name, String stringId) {
		super(machineAdapterId, name);
		this.stringId = stringId;
	}

	public String getStringId() {
		return stringId;
	}

	@Override
	public String toString() {
		return getName() + " (" + stringId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
