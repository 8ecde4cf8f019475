package com.ge.dspmicro.machineadapter.opcua.impl;

import static com.ge.dspmicro.machineadapter.opcua.impl.OPCUAMachineAdapterImpl.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.examples.server.ExampleServer;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.dspmicro.machineadapter.opcua.host.ExampleHost;
import com.ge.dspmicro.machineadapter.opcua.host.HostSecurityUtils;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.api.adapter.*;
import com.ge.dspmicro.machinegateway.types.*;

/** Runs the adapter as the host joins it, against Milo's example server. */
public class OPCUAMachineAdapterImplTest {
	static final String SCALAR = "ns=2;s=HelloWorld/ScalarTypes/", DYNAMIC = "ns=2;s=HelloWorld/Dynamic/Double";

	@BeforeClass
	public static void startServer() throws Exception {
		new ExampleServer().startup().get();
	}

	static OPCUAMachineAdapterImpl start(String... properties) throws Exception {
		Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
		dictionary.put(SECURITY_MODE, "NONE");
		for (int i = 0; i < properties.length; i += 2) {
			dictionary.put(properties[i], properties[i + 1]);
		}
		return ExampleHost.start(dictionary);
	}

	static OPCUAMachineAdapterImpl start() throws Exception {
		return start(CONFIG_FILE_PATH, "config/opcua-adapter.xml");
	}

	static String xml(String name, String nodes, String subscriptions) throws Exception {
		String file = "target/" + name;
		Files.write(Paths.get(file), ("<opcuaMachineAdapterConfig><clientConfig><serverUri>opc.tcp://localhost:12686/milo</serverUri></clientConfig>"
				+ nodes + subscriptions + "</opcuaMachineAdapterConfig>").getBytes());
		return file;
	}

	static String node(String name, String id) {
		return "<dataNode><name>" + name + "</name><stringId>" + id + "</stringId></dataNode>";
	}

	static PDataNode node(OPCUAMachineAdapterImpl adapter, String name) {
		for (PDataNode node : adapter.getNodes()) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	static Object read(OPCUAMachineAdapterImpl adapter, String name) {
		PDataValue value = adapter.readData(node(adapter, name).getNodeId());
		return value == null ? null : value.getEnvelope().getValue();
	}

	static class Listener implements IDataSubscriptionListener {
		final UUID id = UUID.randomUUID();
		final LinkedBlockingQueue<PDataValue> values = new LinkedBlockingQueue<PDataValue>();

		public UUID getId() {
			return id;
		}

		public void onDataReceived(IMachineAdapter adapter, IDataSubscription subscription, List<PDataValue> received) {
			values.addAll(received);
		}

		PDataValue next() throws InterruptedException {
			return values.poll(5, TimeUnit.SECONDS);
		}

		boolean silent() throws InterruptedException {
			values.clear();
			return values.poll(2500, TimeUnit.MILLISECONDS) == null;
		}
	}

	@Test
	public void activateConnectsAndDescribesTheNodes() throws Exception {
		OPCUAMachineAdapterImpl adapter = start(CONFIG_FILE_PATH, "config/opcua-adapter.xml", ADAPTER_DESC, "lab");
		assertEquals("OPC-UA Machine Adapter (com.ge.dspmicro.machineadapter.opcua 1.0.0): lab", adapter.getInfo().toString());
		assertEquals(MachineAdapterState.Connected, adapter.getState());
		assertEquals(5, adapter.getNodes().size());
		assertEquals("com.ge.dspmicro.machineadapter.opcua://localhost:12686/opc.tcp/ns=2;s=HelloWorld/ScalarTypes/Int32",
				node(adapter, "Int32").getAddress().toString());
		assertEquals(PQuality.QualityEnum.GOOD, adapter.readData(node(adapter, "String").getNodeId()).getQuality());
		assertArrayEquals(new String[] { "opcua-adapter.xml" }, adapter.getXmlFilesList());
	}

	@Test
	public void withoutConfigFileTheAdapterStaysNotStarted() throws Exception {
		OPCUAMachineAdapterImpl adapter = start(ADAPTER_NAME, "unused");
		assertEquals(MachineAdapterState.NotStarted, adapter.getState());
		assertTrue(adapter.getNodes().isEmpty());
		assertNull(adapter.getXmlFilesList());
	}
}
