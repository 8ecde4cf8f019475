// Stand-in: the gateway host's API (no registry serves it).
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

public interface ISubscriptionMachineAdapter extends IMachineAdapter {
	List<IDataSubscription> getSubscriptions();
	UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException;
	void removeDataSubscription(UUID subscriptionId);
	IDataSubscription getDataSubscription(UUID subscriptionId);
	void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException;
	void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener);
}
