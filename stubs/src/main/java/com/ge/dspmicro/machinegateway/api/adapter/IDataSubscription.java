// Stand-in for the gateway host's machine adapter API (not served by any registry): the members this adapter calls.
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
