// Stand-in for the gateway host, an OSGi runtime that no registry serves: it does the host's part for
// one adapter and prints what the adapter computed. Usage, with -Dpredix.home.dir=<dir>:
// ExampleHost <component configuration .properties> [NAME=VALUE ...]
package com.ge.dspmicro.machineadapter.opcua.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

import com.ge.dspmicro.machineadapter.opcua.impl.OPCUAMachineAdapterImpl;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

public class ExampleHost {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		OPCUAMachineAdapterImpl adapter = start((Dictionary) properties);
		System.out.println("Info: " + adapter.getInfo());
		System.out.println("State: " + adapter.getState());
		List<PDataNode> nodes = adapter.getNodes();
		for (PDataNode node : nodes) {
			System.out.println("Node: " + node.getName() + " " + node.getAddress());
		}
		for (int i = 1; i < args.length; i++) {
			String[] nameValue = args[i].split("=", 2);
			for (PDataNode node : nodes) {
				if (node.getName().equals(nameValue[0])) {
					Object value = convert(nameValue[1], adapter.readData(node.getNodeId()));
					adapter.writeData(node.getNodeId(), new PDataValue(node.getName(), node.getNodeId(), new PEnvelope(value), PQuality.QualityEnum.GOOD));
					System.out.println("Write: " + node.getName() + " = " + value);
				}
			}
		}
		for (PDataNode node : nodes) {
			System.out.println("Read: " + adapter.readData(node.getNodeId()));
		}
		IDataSubscriptionListener listener = new IDataSubscriptionListener() {
			private final UUID id = UUID.randomUUID();

			@Override
			public UUID getId() {
				return id;
			}

			@Override
			public void onDataReceived(IMachineAdapter source, IDataSubscription subscription, List<PDataValue> values) {
				System.out.println("Received on " + subscription.getName() + ": " + values);
			}
		};
		adapter.addSubscriber(listener);
		for (IDataSubscription subscription : adapter.getSubscriptions()) {
			adapter.addDataSubscriptionListener(subscription.getId(), listener);
		}
		Thread.sleep(5000);
		adapter.deactivate(null);
		System.out.println("State: " + adapter.getState());
	}

	// Activates the adapter with the properties, again while an activation stopped to encrypt a
	// password, as the host does after that configuration change.
	public static OPCUAMachineAdapterImpl start(Dictionary<String, Object> properties) throws Exception {
		properties.put("service.pid", OPCUAMachineAdapterImpl.SERVICE_PID);
		HostSecurityUtils securityUtils = new HostSecurityUtils();
		securityUtils.addConfiguration(OPCUAMachineAdapterImpl.SERVICE_PID, properties);
		OPCUAMachineAdapterImpl adapter = new OPCUAMachineAdapterImpl();
		adapter.setSecurityUtils(securityUtils);
		// the component context is its own bundle context and bundle
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class, BundleContext.class, Bundle.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					// Returns the given dictionary itself, which the adapter can modify. In OSGi,
					// ComponentContext.getProperties gives a read-only dictionary.
					case "getProperties":
						return properties;
					case "getBundleContext":
					case "getBundle":
						return proxy;
					case "getLocation":
						return "ExampleHost";
					case "getVersion":
						return new Version(1, 0, 0);
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		do {
			adapter.activate(context);
		} while (adapter.getInfo() == null);
		return adapter;
	}

	// The value in the type of the node's current value, e.g. Integer for an Int32 node.
	private static Object convert(String value, PDataValue current) {
		if (current == null) {
			return value;
		}
		try {
			return current.getEnvelope().getValue().getClass().getMethod("valueOf", String.class).invoke(null, value);
		} catch (ReflectiveOperationException e) {
			return value;
		}
	}
}
