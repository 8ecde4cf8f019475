package com.ge.dspmicro.machineadapter.opcua.impl;

import static com.ge.dspmicro.machineadapter.opcua.impl.OPCUAMachineAdapterImpl.*;
import static com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState.*;
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.*;

import org.eclipse.milo.examples.server.ExampleServer;
import org.eclipse.milo.opcua.stack.core.util.*;
import org.junit.*;

import com.ge.dspmicro.machineadapter.opcua.host.ExampleHost;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.api.adapter.*;
import com.ge.dspmicro.machinegateway.types.*;

public class OPCUAMachineAdapterImplTest {
	/**
	 * Node id prefixes on the example server; SCALAR takes a type name appended, such as Int32.
	 */
	static final String SCALAR = "ns=2;s=HelloWorld/ScalarTypes/", DYNAMIC = "ns=2;s=HelloWorld/Dynamic/Double";
	/**
	 * The properties of the latest start, kept so a test can inspect what activation did to them.
	 */
	static Hashtable<String, Object> dictionary;

	@BeforeClass
	public static void startServer() throws Exception {
		// Blocks until the server is up, so every test can connect at once.
		new ExampleServer().startup().get();
	}

	static OPCUAMachineAdapterImpl start(String... properties) throws Exception {
		dictionary = new Hashtable<String, Object>();
		// Put first so that a pair given by the caller overrides it. Properties are taken two at a
		// time, so an odd count throws ArrayIndexOutOfBoundsException.
		dictionary.put(SECURITY_MODE, "NONE");
		for (int i = 0; i < properties.length; i += 2) {
			dictionary.put(properties[i], properties[i + 1]);
		}
		return ExampleHost.start(dictionary);
	}

	static OPCUAMachineAdapterImpl start() throws Exception {
		// The bundled config, which defines three nodes.
		return start(CONFIG_FILE_PATH, "config/opcua-adapter.xml");
	}

	static String xml(String name, String nodes) throws Exception {
		// Overwrites any existing file. The returned relative path serves as the CONFIG_FILE_PATH
		// value, while the bare name is what the xmlFile* callbacks receive.
		Files.write(Paths.get("target", name), ("<opcuaMachineAdapterConfig><clientConfig><serverUri>opc.tcp://localhost:12686/milo"
				+ "</serverUri></clientConfig>" + nodes + "</opcuaMachineAdapterConfig>").getBytes());
		return "target/" + name;
	}

	static String node(String name, String id) {
		return "<dataNode><name>" + name + "</name><stringId>" + id + "</stringId></dataNode>";
	}

	/**
	 * Returns the first node with the name, or null when there is none, which makes read throw
	 * NullPointerException.
	 */
	static PDataNode node(OPCUAMachineAdapterImpl adapter, String name) {
		for (PDataNode node : adapter.getNodes()) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	static String read(OPCUAMachineAdapterImpl adapter, String name) {
		// String.valueOf turns a null result into "null", which the conversion test compares
		// against.
		return String.valueOf(adapter.readData(node(adapter, name).getNodeId()));
	}

	// A listener that is also a runtime subscription of one node
	static class Probe implements IDataSubscriptionListener, IDataSubscription {
		UUID id = UUID.randomUUID();
		/**
		 * Values arrive on the client's threads, so a blocking queue hands them to the test
		 * thread.
		 */
		BlockingQueue<PDataValue> values = new LinkedBlockingQueue<PDataValue>();
		List<PDataNode> nodes;

		Probe(PDataNode... nodes) {
			this.nodes = Arrays.asList(nodes);
		}

		public UUID getId() {
			return id;
		}

		public String getName() {
			return "runtime";
		}

		public int getUpdateInterval() {
			// This 500 ms interval is the pace that the waits in next and silent are sized
			// against.
			return 500;
		}

		public List<PDataNode> getSubscriptionNodes() {
			return nodes;
		}

		public void onDataReceived(IMachineAdapter adapter, IDataSubscription subscription, List<PDataValue> received) {
			values.addAll(received);
		}

		String next() throws InterruptedException {
			// Waits up to 5 s; a timeout gives null, and the test then fails with
			// NullPointerException.
			return values.poll(5, TimeUnit.SECONDS).toString();
		}

		boolean silent() throws InterruptedException {
			// Clears earlier values and waits 2.5 s, five update intervals, so true means delivery
			// has stopped rather than merely paused.
			values.clear();
			return values.poll(2500, TimeUnit.MILLISECONDS) == null;
		}
	}

	@Test
	public void activateConnectsAndDescribesTheNodes() throws Exception {
		// ADAPTER_DESC appears after the colon in the info text. The address joins the bundle
		// name, host, port, scheme and node id.
		OPCUAMachineAdapterImpl adapter = start(CONFIG_FILE_PATH, "config/opcua-adapter.xml", ADAPTER_DESC, "lab");
		assertEquals("OPC-UA Machine Adapter (com.ge.dspmicro.machineadapter.opcua 1.0.0): lab", adapter.getInfo().toString());
		assertEquals(Connected, adapter.getState());
		assertEquals(3, adapter.getNodes().size());
		assertEquals("com.ge.dspmicro.machineadapter.opcua://localhost:12686/opc.tcp/" + SCALAR + "Int32", node(adapter, "Int32").getAddress().toString());
		assertEquals("Double = 3.14 (GOOD)", read(adapter, "Double"));
		assertArrayEquals(new String[] { "opcua-adapter.xml" }, adapter.getXmlFilesList());
		// Without a config file, the adapter stays NotStarted with no nodes and no XML file list.
		adapter = start(ADAPTER_NAME, "no configFile");
		assertEquals(NotStarted, adapter.getState());
		assertTrue(adapter.getNodes().isEmpty());
		assertNull(adapter.getXmlFilesList());
	}

	@Test
	public void setNodesReplacesTheNodesAndReadDataGivesNullForWhatItCannotConvert() throws Exception {
		OPCUAMachineAdapterImpl adapter = start();
		UUID id = adapter.getId();
		// These nodes need not be in the XML file; each takes the adapter's id.
		adapter.setNodes(Arrays.asList(new OPCUADataNode(id, "Boolean", SCALAR + "Boolean"), new OPCUADataNode(id, "DateTime", SCALAR + "DateTime"),
				new OPCUADataNode(id, "Array", "ns=2;s=HelloWorld/ArrayTypes/Int32Array"), new OPCUADataNode(id, "Unknown", SCALAR + "None")));
		assertEquals(4, adapter.getNodes().size());
		assertEquals("Boolean = false (GOOD)", read(adapter, "Boolean"));
		// A DateTime, an array and an id the server lacks all read as null instead of throwing.
		assertEquals("null null null", read(adapter, "DateTime") + " " + read(adapter, "Array") + " " + read(adapter, "Unknown"));
	}

	@Test
	public void writeDataLandsOnTheServerUnlessItRefusesTheType() throws Exception {
		OPCUAMachineAdapterImpl adapter = start();
		UUID id = node(adapter, "Int32").getNodeId();
		// Writes through the adapter, then reads the value back from the server.
		adapter.writeData(id, new PDataValue("Int32", id, new PEnvelope(4711), PQuality.QualityEnum.GOOD));
		assertEquals("Int32 = 4711 (GOOD)", read(adapter, "Int32"));
		// Text sent to an Int32 node gives false, because the server answers with a bad status
		// rather than an exception.
		assertFalse(adapter.getOpcUaClient().writeDataValue((OPCUADataNode) node(adapter, "Int32"), new PEnvelope("text")));
	}

	@Test
	public void deactivateAndXmlFileDeletedDisconnectAndForgetEverything() throws Exception {
		OPCUAMachineAdapterImpl adapter = start();
		Probe listener = new Probe();
		// Attaches to the first configured subscription, so silent can show that deactivation
		// stopped delivery.
		adapter.addDataSubscriptionListener(adapter.getSubscriptions().get(0).getId(), listener);
		adapter.deactivate(null);
		assertEquals(Stopped, adapter.getState());
		assertFalse(adapter.getOpcUaClient().isConnected());
		assertTrue(adapter.getNodes().isEmpty());
		assertTrue(adapter.getSubscriptions().isEmpty());
		assertTrue(listener.silent());
		adapter = start();
		// Deleting the file named in the config stops the adapter the same way.
		adapter.xmlFileDeleted("opcua-adapter.xml");
		assertEquals(Stopped, adapter.getState());
		assertTrue(adapter.getSubscriptions().isEmpty());
	}

	@Test
	public void aMissingOrMalformedXmlFileFailsTheSetup() throws Exception {
		OPCUAMachineAdapterImpl adapter = start(CONFIG_FILE_PATH, "target/missing.xml");
		// A missing file fails only when initUaClient is called explicitly; start itself returns
		// normally.
		assertEquals(Messages.getString("OPCUAMachineAdapterImpl.file_not_found"), assertThrows(OPCUAException.class, adapter::initUaClient).getMessage());
		// An unclosed element fails during activation itself, with the unmarshalling message.
		String malformed = xml("malformed.xml", "<dataNode>");
		assertEquals(Messages.getString("OPCUAMachineAdapterImpl.unmarshalling_error"),
				assertThrows(OPCUAException.class, () -> start(CONFIG_FILE_PATH, malformed)).getMessage());
	}

	@Test
	public void configuredSubscriptionsDeliverToTheirListeners() throws Exception {
		// Two subscriptions: an empty one, and S, which names the known node Dynamic and an
		// unknown one. Only S is kept, and only with Dynamic.
		OPCUAMachineAdapterImpl adapter = start(CONFIG_FILE_PATH, xml("subscriptions.xml", node("Dynamic", DYNAMIC) + "<subscription/>"
				+ "<subscription><name>S</name><publishingInterval>500</publishingInterval><dataNode><name>Dynamic</name></dataNode>"
				+ "<dataNode><name>Nothing</name></dataNode></subscription>"));
		assertEquals(1, adapter.getSubscriptions().size());
		IDataSubscription subscription = adapter.getSubscriptions().get(0);
		assertEquals(1, subscription.getSubscriptionNodes().size());
		Probe listener = new Probe();
		adapter.addDataSubscriptionListener(subscription.getId(), listener);
		// The Dynamic node changes on its own, so a value arrives within the wait.
		assertTrue(listener.next().startsWith("Dynamic = "));
		adapter.removeDataSubscriptionListener(subscription.getId(), listener);
		assertTrue(listener.silent());
		// The probe is registered as both subscriber and listener, and removing the subscriber
		// alone ends delivery.
		adapter.addSubscriber(listener);
		adapter.addDataSubscriptionListener(subscription.getId(), listener);
		listener.next();
		adapter.removeSubscriber(listener);
		assertTrue(listener.silent());
	}

	@Test
	public void subscriptionsAddedAtRuntimeRunUnderTheirIdUntilRemoved() throws Exception {
		OPCUAMachineAdapterImpl adapter = start();
		Probe probe = new Probe(node(adapter, "Dynamic"));
		// addDataSubscription returns the subscription's own id, and null for an id already
		// present.
		assertEquals(probe.id, adapter.addDataSubscription(probe));
		assertNull(adapter.addDataSubscription(probe));
		adapter.addDataSubscriptionListener(probe.id, probe);
		assertEquals("runtime", adapter.getDataSubscription(probe.id).getName());
		// Probe is both the subscription and its listener, so its own node's values reach its
		// queue.
		probe.next();
		adapter.removeDataSubscription(probe.id);
		// After removal, no values arrive and the id is unknown.
		assertTrue(probe.silent());
		assertThrows(MachineAdapterException.class, () -> adapter.getDataSubscription(probe.id));
		// A subscription whose node is a plain PDataNode is refused with MachineAdapterException,
		// and only the configured subscription remains.
		assertThrows(MachineAdapterException.class, () -> adapter.addDataSubscription(new Probe(new PDataNode(adapter.getId(), "Dynamic"))));
		assertEquals(1, adapter.getSubscriptions().size());
	}

	// A client keystore whose certificate the server trusts, and a truststore with or without the server's.
	static OPCUAMachineAdapterImpl startSecure(String alias, boolean trustServer) throws Exception {
		// Each call makes a new key pair and certificate; the builder places the application URI
		// in the SAN. It then adds the certificate to the example server's trusted certificates
		// under java.io.tmpdir/server/security, so the server accepts the client.
		KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
		X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setApplicationUri("urn:adapter:test").build();
		File security = new File(System.getProperty("java.io.tmpdir"), "server/security");
		Files.write(new File(security, "pki/trusted/certs/adapter.der").toPath(), certificate.getEncoded());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(new File(security, "example-server.pfx")), "password".toCharArray());
		// The server's certificate is read from the server's own keystore. The adapter's
		// truststore must hold it for the validator to accept the server.
		java.security.cert.Certificate server = store.getCertificate("server-ai");
		// Loading null empties the same KeyStore object, so it can be reused for the client
		// keystore and again for the truststore.
		store.load(null, null);
		store.setKeyEntry("client", keyPair.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate });
		store.store(new FileOutputStream("target/client.p12"), "secret".toCharArray());
		store.load(null, null);
		// Without trustServer, the truststore holds only the client's own certificate, which did
		// not sign the server's, so validation fails.
		store.setCertificateEntry("trusted", trustServer ? server : certificate);
		store.store(new FileOutputStream("target/trust.p12"), "secret".toCharArray());
		// alias becomes KEY_ALIAS, so a name not in client.p12 exercises the missing-key path.
		return start(CONFIG_FILE_PATH, "config/opcua-adapter.xml", SECURITY_MODE, "BASIC256SHA256_SIGN_ENCRYPT", KEYSTORE_PATH, "target/client.p12",
				KEYSTORE_TYPE, "PKCS12", KEYSTORE_PASSWORD, "secret", KEY_ALIAS, alias, KEY_PASSWORD, "secret",
				TRUSTSTORE_PATH, "target/trust.p12", TRUSTSTORE_TYPE, "PKCS12", TRUSTSTORE_PASSWORD, "secret");
	}

	@Test
	public void passwordsAreEncryptedAtActivationAndTheConnectionIsSecured() throws Exception {
		OPCUAMachineAdapterImpl adapter = startSecure("client", true);
		// After activation, the three password properties read back as empty strings.
		assertEquals("[, , ]", Arrays.asList(dictionary.get(KEYSTORE_PASSWORD), dictionary.get(KEY_PASSWORD), dictionary.get(TRUSTSTORE_PASSWORD)).toString());
		assertEquals(Connected, adapter.getState());
		assertEquals("Double = 3.14 (GOOD)", read(adapter, "Double"));
	}

	@Test
	public void anUntrustedServerOrAnUnknownKeyAliasStopsTheSecureConnection() throws Exception {
		// An untrusted server leaves the adapter Connecting instead of failing activation.
		assertEquals(Connecting, startSecure("client", false).getState());
		OPCUAException e = assertThrows(OPCUAException.class, () -> startSecure("nobody", true));
		assertEquals(Messages.getString("OPCUAMachineAdapterImpl.security_init_failed"), e.getMessage());
		// The alias failure is the cause, and its message is formatted with the alias.
		assertEquals(Messages.getString("OPCUAMachineAdapterImpl.certalias_not_found", "nobody"), e.getCause().getMessage());
	}

	@Test
	public void xmlFileAddedBuildsOnlyWhatActivationDidNot() throws Exception {
		// Deleted first, so activation finds no file and the adapter stays NotStarted.
		new File("target/late.xml").delete();
		OPCUAMachineAdapterImpl adapter = start(CONFIG_FILE_PATH, "target/late.xml");
		assertEquals(NotStarted, adapter.getState());
		xml("late.xml", node("Int32", SCALAR + "Int32"));
		// The added file builds its one node and connects.
		adapter.xmlFileAdded("late.xml");
		assertEquals(Connected, adapter.getState());
		assertEquals(1, adapter.getNodes().size());
		adapter = start();
		// The adapter was already built from this file, so adding it again does not add the nodes
		// twice.
		adapter.xmlFileAdded("opcua-adapter.xml");
		assertEquals(3, adapter.getNodes().size());
	}

	@Test
	public void xmlFileUpdatedRebuildsFromTheEditedFile() throws Exception {
		OPCUAMachineAdapterImpl adapter = start(CONFIG_FILE_PATH, xml("updated.xml", node("A", SCALAR + "Int32")));
		// The rewritten file points A at the Boolean node and adds B.
		xml("updated.xml", node("A", SCALAR + "Boolean") + node("B", SCALAR + "String"));
		adapter.xmlFileUpdated("updated.xml");
		assertEquals(Connected, adapter.getState());
		assertEquals(2, adapter.getNodes().size());
		// A now reads the Boolean value, so the node was rebuilt rather than kept.
		assertEquals("A = false (GOOD)", read(adapter, "A"));
	}
}
