// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataValue;

public interface IDataSubscriptionListener {
	UUID getId();
	void onDataReceived(IMachineAdapter adapter, IDataSubscription subscription, List<PDataValue> values);
}
