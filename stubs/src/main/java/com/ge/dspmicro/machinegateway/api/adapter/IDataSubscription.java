// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataNode;

public interface IDataSubscription {
	UUID getId();
	String getName();
	/** @return the update interval in milliseconds */
	int getUpdateInterval();
	List<PDataNode> getSubscriptionNodes();
}
