/*
 * Holds one Milo client session to the configured server and keeps the adapter's subscriptions
 * alive across connects. The setters supply the config, security mode, certificate, key and
 * validator, which connect reads when it builds the client. Subscriptions live in a map whose
 * value is the subscription on the server, or null while disconnected. Connect fills every value
 * and disconnect nulls them but keeps the keys, so a later connect recreates them. Reads, writes
 * and value callbacks turn Milo's DataValue into the opcfoundation DataValue the adapter uses, and
 * every failure is wrapped in OPCUAException.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.transport.security.SecurityMode;

import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAClientConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.prosysopc.ua.ServiceException;

// The connection to one OPC-UA server, through Eclipse Milo's client.
public class OPCUAClientImpl {
	private OpcUaClient client;
	private OPCUAClientConfig adapterConfig;
	private List<OPCUADataNode> dataNodes = new ArrayList<OPCUADataNode>();
	// Every registered subscription, with its subscription on the server while connected.
	private Map<OPCUASubscription, UaSubscription> subscriptions = new LinkedHashMap<OPCUASubscription, UaSubscription>();
	private SecurityMode securityMode = SecurityMode.NONE;
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private OPCUACertificateValidator certificateValidator;

	public boolean isConnected() {
		// client is set at the start of connect and cleared by disconnect, which a failed connect
		// also calls. So true means a session was created and not yet torn down.
		return client != null;
	}

	// Connects through the server's endpoint for the security mode, then creates every registered subscription.
	public synchronized void connect() {
		String serverUri = adapterConfig.getServerUri();
		try {
			// Picks the first endpoint whose security policy URI and message security mode both
			// match securityMode. It rewrites that endpoint's URL to the configured host and port,
			// so the server is reached at the address in the config rather than the one it
			// advertises. If no endpoint matches, create throws and the catch below disconnects.
			client = OpcUaClient.create(serverUri,
					endpoints -> endpoints.stream()
							.filter(e -> securityMode.getSecurityPolicy().getUri().equals(e.getSecurityPolicyUri())
									&& securityMode.getMessageSecurityMode() == e.getSecurityMode())
							.findFirst()
							.map(e -> EndpointUtil.updateUrl(e, EndpointUtil.getHost(serverUri), EndpointUtil.getPort(serverUri))),
					builder -> {
						// Without a certificate the client is built with no key pair and no
						// validator. The application URI is copied from the certificate's SAN URI
						// because OPC UA servers check that the two agree.
						if (certificate != null) {
							builder.setCertificate(certificate)
									.setKeyPair(new KeyPair(certificate.getPublicKey(), privateKey))
									.setCertificateValidator(certificateValidator);
							CertificateUtil.getSanUri(certificate).ifPresent(builder::setApplicationUri);
						}
						return builder.build();
					});
			// Blocks until the session is up, because subscriptions can only be created on a live
			// session.
			client.connect().get();
			// Replacing the value of an existing key is not a structural change to the
			// LinkedHashMap, so putting while iterating keySet does not throw
			// ConcurrentModificationException. If any one subscription fails to start, the whole
			// connect fails.
			for (OPCUASubscription subscription : subscriptions.keySet()) {
				subscriptions.put(subscription, start(subscription));
			}
		} catch (Exception e) {
			// Tears down the half-built session and nulls every subscription value, so isConnected
			// is false and a retry starts clean.
			disconnect();
			throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_connecting"), e); //$NON-NLS-1$
		}
	}

	public synchronized void disconnect() {
		if (client != null) {
			// A failed disconnect is ignored, but join still waits for it to finish before client
			// is dropped.
			client.disconnect().exceptionally(e -> null).join();
			client = null;
		}
		// The keys stay so that the next connect can recreate each subscription.
		subscriptions.replaceAll((subscription, uaSubscription) -> null);
	}

	public DataValue readDataValue(OPCUADataNode node) {
		try {
			// A maxAge of 0 asks the server for a fresh value rather than a cached one. No
			// timestamps are requested because toDataValue drops them anyway.
			return toDataValue(client.readValue(0.0, TimestampsToReturn.Neither, NodeId.parse(node.getStringId())).get());
		} catch (Exception e) {
			throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_reading", node), e); //$NON-NLS-1$
		}
	}

	public Boolean writeDataValue(OPCUADataNode node, PEnvelope envelope) {
		try {
			// Sends the envelope's value alone, without status or timestamps. A bad status from
			// the server, such as a refused type, yields false rather than an exception, as the
			// test writing text to an Int32 node shows.
			return client.writeValue(NodeId.parse(node.getStringId()), org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
					.valueOnly(new org.eclipse.milo.opcua.stack.core.types.builtin.Variant(envelope.getValue()))).get().isGood();
		} catch (Exception e) {
			throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_writing", node), e); //$NON-NLS-1$
		}
	}

	// Created on the server at once when connected, else on connect.
	synchronized void addSubscription(OPCUASubscription subscription) {
		// If start throws, put is never reached and the subscription stays unregistered.
		subscriptions.put(subscription, isConnected() ? start(subscription) : null);
	}

	synchronized void removeSubscription(OPCUASubscription subscription) throws ServiceException {
		// A null value means the subscription was never started or the client is disconnected, so
		// nothing is deleted on the server. If the deletion fails, the ServiceException leaves the
		// entry in the map.
		UaSubscription uaSubscription = subscriptions.get(subscription);
		if (uaSubscription != null) {
			try {
				client.getSubscriptionManager().deleteSubscription(uaSubscription.getSubscriptionId()).get();
			} catch (InterruptedException | ExecutionException e) {
				throw new ServiceException(e);
			}
		}
		subscriptions.remove(subscription);
	}

	// One monitored item a node, sampled at the publishing interval.
	private UaSubscription start(OPCUASubscription subscription) {
		try {
			// The update interval in milliseconds is the requested publishing interval, which the
			// server may revise.
			UaSubscription uaSubscription = client.getSubscriptionManager().createSubscription(subscription.getUpdateInterval()).get();
			List<PDataNode> nodes = subscription.getSubscriptionNodes();
			List<MonitoredItemCreateRequest> requests = new ArrayList<MonitoredItemCreateRequest>();
			for (PDataNode node : nodes) {
				// Each request's client handle is its index in the list (0, 1, 2 …), and its
				// sampling interval equals the update interval. Its queue holds 10 values and
				// discards the oldest when full. A node that is not an OPCUADataNode fails the
				// cast, and with it the whole start.
				requests.add(new MonitoredItemCreateRequest(
						new ReadValueId(NodeId.parse(((OPCUADataNode) node).getStringId()), AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE),
						MonitoringMode.Reporting,
						new MonitoringParameters(uint(requests.size()), (double) subscription.getUpdateInterval(), null, uint(10), true)));
			}
			if (!requests.isEmpty()) {
				// Milo passes each created item with its index in requests, which equals the
				// node's index in nodes, so each value is reported against the node it was
				// requested for. With no nodes, the subscription still exists on the server but
				// has no items.
				uaSubscription.createMonitoredItems(TimestampsToReturn.Both, requests,
						(item, i) -> item.setValueConsumer(value -> subscription.onValue(nodes.get(i), toDataValue(value)))).get();
			}
			return uaSubscription;
		} catch (Exception e) {
			throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_subscribing", subscription.getName()), e); //$NON-NLS-1$
		}
	}

	private static DataValue toDataValue(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value) {
		// Keeps only the value and the raw status code. Timestamps are dropped, even though
		// monitored items request Both.
		return new DataValue(new Variant(value.getValue().getValue()), new StatusCode(value.getStatusCode().getValue()));
	}

	public void setAdapterConfig(OPCUAClientConfig adapterConfig) {
		this.adapterConfig = adapterConfig;
	}

	public void addDataNode(OPCUADataNode node) {
		dataNodes.add(node);
	}

	public void addAllDataNodes(List<OPCUADataNode> nodes) {
		dataNodes.addAll(nodes);
	}

	public void removeAllDataNodes() {
		dataNodes.clear();
	}

	/**
	 * securityMode, certificate, privateKey and the validator are read only when connect builds
	 * the client, so a change takes effect at the next connect. The key pair joins this
	 * certificate's public key with privateKey, so the two must belong together.
	 */
	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setCertificateValidator(OPCUACertificateValidator certificateValidator) {
		this.certificateValidator = certificateValidator;
	}
}
