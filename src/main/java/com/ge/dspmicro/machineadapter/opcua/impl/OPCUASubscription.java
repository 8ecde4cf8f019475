/*
 * Ties one adapter subscription to the client. Constructing it registers it with the adapter's
 * OPCUAClientImpl, which starts it on the server at once or at the next connect, and onDelete
 * unregisters it. Value changes arrive in onValue from the client's monitored-item callbacks. The
 * adapter converts each one, and each listener receives it as a one-element list.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.opcfoundation.ua.builtintypes.DataValue;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.prosysopc.ua.ServiceException;

// A subscription on the server to the adapter's nodes; each value change reaches every attached listener.
public class OPCUASubscription implements IDataSubscription {
	private final OPCUAMachineAdapterImpl adapter;
	private final UUID id;
	private final String name;
	private final int publishingInterval;
	private final List<PDataNode> dataNodes;
	/**
	 * A copy-on-write set lets onValue, which runs on the client's threads, iterate while
	 * listeners are added or removed. Adding the same listener twice has no effect.
	 */
	private final Set<IDataSubscriptionListener> listeners = new CopyOnWriteArraySet<IDataSubscriptionListener>();

	public OPCUASubscription(OPCUAMachineAdapterImpl adapter, String name, int publishingInterval, List<OPCUADataNode> dataNodes) {
		// Copies the nodes and gives the subscription a fresh random id.
		this(adapter, UUID.randomUUID(), name, publishingInterval, new ArrayList<PDataNode>(dataNodes));
	}

	// Keeps the given subscription's id, name, interval and nodes, which are the adapter's own.
	public OPCUASubscription(OPCUAMachineAdapterImpl adapter, IDataSubscription subscription) {
		this(adapter, subscription.getId(), subscription.getName(), subscription.getUpdateInterval(), subscription.getSubscriptionNodes());
	}

	// Registers with the adapter's client: created on the server at once when connected, else on connect.
	private OPCUASubscription(OPCUAMachineAdapterImpl adapter, UUID id, String name, int publishingInterval, List<PDataNode> dataNodes) {
		this.adapter = adapter;
		this.id = id;
		this.name = name;
		this.publishingInterval = publishingInterval;
		this.dataNodes = dataNodes;
		// Registration comes last because a connected client starts the subscription at once,
		// reading its interval, nodes and name.
		adapter.getOpcUaClient().addSubscription(this);
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getUpdateInterval() {
		return publishingInterval;
	}

	@Override
	public List<PDataNode> getSubscriptionNodes() {
		// Returns a copy, so callers cannot change the nodes the subscription was started with.
		return new ArrayList<PDataNode>(dataNodes);
	}

	public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
		listeners.add(listener);
	}

	public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
		listeners.remove(listener);
	}

	// Deletes the subscription on the server and unregisters it.
	public void onDelete() throws ServiceException {
		// Listeners are not cleared here. If the deletion on the server fails, ServiceException is
		// thrown and the subscription stays registered.
		adapter.getOpcUaClient().removeSubscription(this);
	}

	void onValue(PDataNode node, DataValue value) {
		// A null result, as for values the adapter cannot convert, is dropped without notifying
		// anyone.
		PDataValue pDataValue = adapter.toPDataValue(node.getNodeId(), value);
		if (pDataValue != null) {
			for (IDataSubscriptionListener listener : listeners) {
				listener.onDataReceived(adapter, this, Collections.singletonList(pDataValue));
			}
		}
	}
}
