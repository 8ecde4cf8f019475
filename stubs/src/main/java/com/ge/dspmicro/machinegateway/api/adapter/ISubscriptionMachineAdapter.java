// Stand-in for the gateway host's machine adapter API (not served by any registry): the members this adapter implements.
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
