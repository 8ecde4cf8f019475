/*
 * Exposes an OPC UA server to the gateway as a subscription-capable machine adapter, built by OSGi
 * declarative services from a required factory configuration. On activation it reads its settings.
 * If the XML file they name exists under the home directory, initUaClient unmarshals it with JAXB
 * into data nodes and subscriptions keyed by UUID, configures the shared client, and connects. The
 * client is configured with a keystore certificate, RSA key and truststore validator unless the
 * security mode is NONE. Reads and writes look nodes up in dataNodes, call the client, and convert
 * results with toPDataValue. XML monitor callbacks rebuild or tear down that state through
 * initUaClient and dropXmlResources, which synchronize on the instance along with the subscription
 * add and remove methods.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUADataNodeConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAMachineAdapterConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machineadapter.opcua.impl.util.OPCUASecurityException;
import com.ge.dspmicro.machineadapter.opcua.impl.util.OPCUASecurityUtil;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.prosysopc.ua.ServiceException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required, and designateFactory lets each factory configuration create its own
 * instance, registered under all three service interfaces.
 */
@Component(
		name = OPCUAMachineAdapterImpl.SERVICE_PID,
		provide={ISubscriptionMachineAdapter.class, IMachineAdapter.class, IXmlListener.class},
		designateFactory=OPCUAMachineAdapterImpl.Config.class,
		configurationPolicy = ConfigurationPolicy.require)
public class OPCUAMachineAdapterImpl implements ISubscriptionMachineAdapter, IXmlListener {
    // Falls back to the working directory when the home-directory property is unset; keystore and
    // truststore paths are resolved against this folder.
    private static final String ROOT_FOLDER = System.getProperty("predix.home.dir") == null ? (System.getProperty("user.dir") + File.separator) : (System.getProperty("predix.home.dir") + File.separator);

	// Random per instance; returned as the adapter id and passed to every OPCUADataNode built in
	// loadConfiguration.
	private UUID uuid=UUID.randomUUID();
	
	public static final String SERVICE_PID = "com.ge.dspmicro.machineadapter.opcua";
	// Unlike ROOT_FOLDER this has no fallback; the XML configuration file path is resolved against
	// it in activate and loadConfiguration.
	private static final String PREDIX_HOME_DIR = System.getProperty("predix.home.dir") + File.separator;
	
	private static Logger _logger = LoggerFactory.getLogger(OPCUAMachineAdapterImpl.class);
	
	private MachineAdapterInfo adapterInfo;
	private MachineAdapterState adapterState;
	
	// Captured in activate; initUaClient reads the config file path from it, so activate must have
	// stored it before any XML callback triggers initialization.
	private Dictionary<String, Object> props;
	
	// Created eagerly so disconnect checks and node updates have a target before any XML is
	// loaded; setOpcUaClient can replace it.
	private OPCUAClientImpl opcUaClient = new OPCUAClientImpl();
	
	// Last unmarshalled XML; createPDataNodeAddress reads the server URI from it, so it is
	// assigned before any node address is built.
	private OPCUAMachineAdapterConfig adapterConfig;
	
	// Keyed by node UUID; backs getNodes, the lookups in readData, writeData and toPDataValue, and
	// the node check in addDataSubscription.
	private Map<UUID,OPCUADataNode> dataNodes= new HashMap<UUID,OPCUADataNode>();
	
	// Subscriptions keyed by their own id, created either from the XML file or through
	// addDataSubscription.
	private Map<UUID,OPCUASubscription> dataSubscriptions= new HashMap<UUID,OPCUASubscription>();
	// Listeners bound through the OSGi reference, keyed by listener id so the same listener is
	// stored once.
	private Map<UUID,IDataSubscriptionListener> dataSubscribers=new HashMap<UUID,IDataSubscriptionListener>();
	private ISecurityUtils securityUtils;
	
	// Stays NotStarted until initUaClient begins connecting.
	public OPCUAMachineAdapterImpl() {		
		adapterState =  MachineAdapterState.NotStarted;
	}
		
	private Config config;
	private String servicePid;
	// Set when activate already initialized from an existing file, so the monitor's first add
	// event does not initialize again; xmlFileDeleted clears it so later add events rebuild the
	// client.
	private boolean ignoreXmlFileAdded;

	protected ComponentContext componentContext;
		
	public static final String CONFIG_FILE_PATH = "com.ge.dspmicro.machineadapter.opcua.configFile";
	public static final String SECURITY_MODE = "com.ge.dspmicro.machineadapter.opcua.security.mode";
	public static final String ADAPTER_NAME = "com.ge.dspmicro.machineadapter.opcua.name";
	public static final String ADAPTER_DESC = "com.ge.dspmicro.machineadapter.opcua.description";
	public static final String KEYSTORE_PATH = "com.ge.dspmicro.machineadapter.opcua.keystore.path";
	public static final String KEYSTORE_TYPE = "com.ge.dspmicro.machineadapter.opcua.keystore.type";
	public static final String KEYSTORE_PASSWORD = "com.ge.dspmicro.machineadapter.opcua.keystore.password";
	public static final String KEY_ALIAS = "com.ge.dspmicro.machineadapter.opcua.key.alias";
	public static final String KEY_PASSWORD = "com.ge.dspmicro.machineadapter.opcua.key.password";
	public static final String TRUSTSTORE_PATH = "com.ge.dspmicro.machineadapter.opcua.truststore.path";
	public static final String TRUSTSTORE_TYPE = "com.ge.dspmicro.machineadapter.opcua.truststore.type";
	public static final String TRUSTSTORE_PASSWORD = "com.ge.dspmicro.machineadapter.opcua.truststore.password";

	@Activate
	public void activate(ComponentContext ctx) {
		this.componentContext = ctx;
        // The pid is the key under which the password properties are encrypted and later
        // decrypted.
        this.servicePid = (String) ctx.getProperties().get("service.pid");
        securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

        // If a password property is still non-empty in the properties, only the first one found,
        // in keystore, key, truststore order, is encrypted. Activation then returns without
        // building adapterInfo, props or the client.
        Config cfg = Configurable.createConfigurable(Config.class, ctx.getProperties());
        if (!cfg.keystorePassword().isEmpty()){
        	securityUtils.encryptConfigProperty(servicePid, KEYSTORE_PASSWORD );
        	return;
        } else if (!cfg.keyPassword().isEmpty()){
        	securityUtils.encryptConfigProperty(servicePid, KEY_PASSWORD );
        	return;
        } else if (!cfg.truststorePassword().isEmpty()){
        	securityUtils.encryptConfigProperty(servicePid, TRUSTSTORE_PASSWORD );
        	return;
        }

    	if (_logger.isDebugEnabled()) {
    		_logger.debug(Messages.getString("OPCUAMachineAdapterImpl.service_started")); //$NON-NLS-1$
    	}
		// The rest of activation runs only when all three password properties read as empty.
		props = ctx.getProperties();
	 	
		config = Configurable.createConfigurable(Config.class, ctx.getProperties());

		adapterInfo = new MachineAdapterInfo(config.adapterName(), SERVICE_PID, 
				config.adapterDescription(), ctx.getBundleContext().getBundle().getVersion().toString());
		

	 	String configFile = (String)props.get(CONFIG_FILE_PATH);
	 	
	 	// Without a config file path the adapter keeps NotStarted and never creates a connection.
	 	if (configFile == null || configFile.isEmpty()){
	 		_logger.warn("OPC-UA Machine Adapter is not configured. It will not be used"); //$NON-NLS-1$
	 		return;
	 	}
	 	
	 	// If the file is not there yet, nothing connects here; the XML monitor's add event calls
	 	// initUaClient later.
	 	if (new File(PREDIX_HOME_DIR + configFile).exists()){
		 	initUaClient();
		 	ignoreXmlFileAdded = true;
		}
	 	
	}
		
	 @Deactivate
	 public void deactivate(ComponentContext ctx) {
		 dropXmlResources();
	 }
	
	 // Multiple reference: every listener service is recorded, duplicates by id are ignored, and
	 // none is attached to a subscription here.
	 @Reference(type = '*')
	 public void addSubscriber(IDataSubscriptionListener listener){
		if (!dataSubscribers.containsKey(listener.getId())){
			dataSubscribers.put(listener.getId(), listener);
		}
	}
	
	 @Reference
	 public void setSecurityUtils(ISecurityUtils securityUtils){
		 this.securityUtils = securityUtils;
	 }
		
	 // Detaches the listener from every subscription before forgetting it, so no subscription
	 // keeps delivering to an unbound service.
	 public synchronized void removeSubscriber(IDataSubscriptionListener listener){
		if (dataSubscribers.containsKey(listener.getId())){
			for (OPCUASubscription subscription : dataSubscriptions.values()) {
					subscription.removeDataSubscriptionListener(listener);
			}
			dataSubscribers.remove(listener.getId());
		}
	}
	
	/**
	 * @return the Id of this instance
	 */
	public UUID getId(){
		return uuid;
	}
	
	/**
	 * @return general information about this specific adapter instance
	 */
	public MachineAdapterInfo getInfo(){
		return adapterInfo;
	}
	
	
	/**
	 * 
	 * @return Nodes that can be read from the machine
	 */
	public List<PDataNode> getNodes(){
		// Returns a copy, so callers cannot change the adapter's node map.
		return new ArrayList<PDataNode>(dataNodes.values());
	}
	
	/**
	 * 
	 * @return current state of the machine adapter
	 */
	public MachineAdapterState getState(){
		return adapterState;
	}
	
	/**
	 * 
	 * @return actual value from one datanode
	 */
	public PDataValue readData(UUID nodeId) throws MachineAdapterException{
		// The node id must belong to this adapter. The client reads the value and toPDataValue
		// converts it, which yields null for an empty value or an unsupported type.
		OPCUADataNode node = dataNodes.get(nodeId);
		DataValue dataValue=opcUaClient.readDataValue(node);
		PDataValue pDataValue=toPDataValue(nodeId,dataValue);
		if (_logger.isDebugEnabled()) {
			if (pDataValue != null){
				_logger.debug("Read DataValue: "+pDataValue.toString()); //$NON-NLS-1$
			}
		}
		return pDataValue;
	}

	/**
	 * Writes a value to one datanode and logs whether the write succeeded.
	 */
	public void writeData(UUID nodeId,PDataValue value) throws MachineAdapterException{
		OPCUADataNode node = dataNodes.get(nodeId);
		// The write outcome is only logged at debug level; the caller gets no result.
		Boolean writeStatus = opcUaClient.writeDataValue(node, value.getEnvelope());
		if (_logger.isDebugEnabled()) {
			if (writeStatus){
				_logger.debug("Successful write: "+node.toString()); //$NON-NLS-1$
			}else{
				_logger.debug("Failed write: "+node.toString()); //$NON-NLS-1$
			}
		}	
	}

	
	public List<IDataSubscription> getSubscriptions(){
		return new ArrayList<IDataSubscription>(dataSubscriptions.values());
	}

	// Every node of the subscription must already be in dataNodes, otherwise it throws and nothing
	// is registered. It returns the new wrapper's id, or null when the subscription id is already
	// registered.
	public synchronized UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException{
		if (subscription==null){
			throw new IllegalArgumentException("Subscription is null"); //$NON-NLS-1$
		}
		else {
			for (PDataNode node : subscription.getSubscriptionNodes()) {
					if (!dataNodes.containsKey(node.getNodeId())){
						throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.adapter_not_exist")); //$NON-NLS-1$
					} 
			}
		}
		if (!dataSubscriptions.containsKey(subscription.getId())){

				OPCUASubscription newSubscription= new OPCUASubscription(this,subscription);
				dataSubscriptions.put(newSubscription.getId(),newSubscription);
				return newSubscription.getId();
			
		} else {
			return null;
		}
	}
	
	// onDelete runs before removal. If it throws ServiceException the error is logged and the
	// entry stays in the map.
	public synchronized void removeDataSubscription(UUID subscriptionId){
		if (dataSubscriptions.containsKey(subscriptionId)){
			try {
				dataSubscriptions.get(subscriptionId).onDelete();
				dataSubscriptions.remove(subscriptionId);
			} catch (ServiceException e) {
				_logger.error("Failed to stop subscription. Id = : "+subscriptionId.toString(),e); //$NON-NLS-1$
			}
		} 
	}
	
	// Unknown ids throw MachineAdapterException rather than returning null.
	public IDataSubscription getDataSubscription(UUID subscriptionId){
		if (dataSubscriptions.containsKey(subscriptionId)){
			return dataSubscriptions.get(subscriptionId);
		} else {
			throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.subscription_not_exist")); //$NON-NLS-1$
		}
	}
	
	public synchronized void addDataSubscriptionListener(UUID dataSubscriptionId,IDataSubscriptionListener listener)throws MachineAdapterException{
		if (dataSubscriptions.containsKey(dataSubscriptionId)){
			dataSubscriptions.get(dataSubscriptionId).addDataSubscriptionListener(listener);
		} else {
			throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.subscription_not_exist")); //$NON-NLS-1$
		}
	}
	
	public synchronized void removeDataSubscriptionListener(UUID dataSubscriptionId,IDataSubscriptionListener listener){
		if (dataSubscriptions.containsKey(dataSubscriptionId)){
			dataSubscriptions.get(dataSubscriptionId).removeDataSubscriptionListener(listener);
		} 
	}
	
	// Replaces both the adapter's map and the client's node list in one pass, keeping the two in
	// step.
	public void setNodes(Collection<OPCUADataNode> newNodes){
		dataNodes.clear();
		this.opcUaClient.removeAllDataNodes();
		for (OPCUADataNode opcUaDataNode : newNodes) {
			dataNodes.put(opcUaDataNode.getNodeId(), opcUaDataNode);
			opcUaClient.addDataNode(opcUaDataNode);
		}
	}
	
	public OPCUAClientImpl getOpcUaClient() {
		return opcUaClient;
	}

	public void setOpcUaClient(OPCUAClientImpl opcUaClient) {
		this.opcUaClient = opcUaClient;
	}

	// Order matters. It disconnects any old session, then loads the XML, which adds to dataNodes
	// and dataSubscriptions without clearing them, so the update path drops resources first. It
	// then resets the client's nodes, applies the client config, re-adds all nodes and sets up
	// security before connecting.
	synchronized void initUaClient() {
		try {
			// Disconnect an existing connection before reconfiguring the client
			if (opcUaClient != null && opcUaClient.isConnected()) {
				opcUaClient.disconnect();
			}

			loadConfiguration(props.get(CONFIG_FILE_PATH).toString());
			opcUaClient.removeAllDataNodes();
			opcUaClient.setAdapterConfig(adapterConfig.getClientConfig());
			opcUaClient.addAllDataNodes(new ArrayList<OPCUADataNode>(dataNodes.values()));
			// In modes other than NONE, initSecurity sets the mode itself along with the
			// certificate, key and validator.
			if (config.securityMode() != OpcUaSecurityMode.NONE){
				initSecurity(opcUaClient);
			} else {
				opcUaClient.setSecurityMode(config.securityMode().getSecurityMode());
			}
			adapterState = MachineAdapterState.Connecting;
			opcUaClient.connect();
			// If connect throws OPCUAException it is logged below and the state stays Connecting.
			adapterState = MachineAdapterState.Connected;
		} catch (IllegalArgumentException e) {
			// A missing XML file surfaces as IllegalArgumentException from loadConfiguration. So
			// does a malformed server URI wrapped in createPDataNodeAddress; both are reported
			// here as file_not_found.
			throw new OPCUAException(Messages.getString("OPCUAMachineAdapterImpl.file_not_found"),e); //$NON-NLS-1$
		} catch (JAXBException e) {
			throw new OPCUAException(Messages.getString("OPCUAMachineAdapterImpl.unmarshalling_error"), e); //$NON-NLS-1$
		} catch (OPCUAException e){
			_logger.error(Messages.getString("OPCUAClientImpl.error_connecting"), e); //$NON-NLS-1$
		} catch (OPCUASecurityException ee) {
			throw new OPCUAException(Messages.getString("OPCUAMachineAdapterImpl.security_init_failed"), ee); //$NON-NLS-1$
		}
	}
	
	// Each of the three passwords is decrypted through securityUtils under this component's pid.
	// The entry under the configured alias must be an X509 certificate and its key an RSA private
	// key, otherwise OPCUASecurityException is thrown.
	private void initSecurity(OPCUAClientImpl client) throws OPCUASecurityException{
		try {
			char[] keystorePassword = securityUtils.getDecryptedConfigProperty(servicePid, KEYSTORE_PASSWORD);

			KeyStore keyStore = OPCUASecurityUtil.loadKeyStore(ROOT_FOLDER + config.keystorePath(), keystorePassword, config.keystoreType());
			Certificate cert = keyStore.getCertificate(config.keyAlias());
			if (cert == null || !(cert instanceof X509Certificate)){
				throw new OPCUASecurityException(Messages.getString("OPCUAMachineAdapterImpl.certalias_not_found", config.keyAlias()));
			}
			char[] keyPassword = securityUtils.getDecryptedConfigProperty(servicePid, KEY_PASSWORD);

			Key privateKey = keyStore.getKey(config.keyAlias(), keyPassword);

			if (privateKey == null || !(privateKey instanceof RSAPrivateKey)){
				throw new OPCUASecurityException(Messages.getString("OPCUAMachineAdapterImpl.privatekey_not_found"));
			}
			client.setCertificate((X509Certificate)cert);
			client.setPrivateKey((PrivateKey)privateKey);
			client.setSecurityMode(config.securityMode().getSecurityMode());
			// The truststore path is resolved against ROOT_FOLDER, like the keystore path.
			client.setCertificateValidator(new OPCUACertificateValidator(ROOT_FOLDER + config.truststorePath(), config.truststoreType(), 
					securityUtils.getDecryptedConfigProperty(servicePid, TRUSTSTORE_PASSWORD), false));
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException ee){
			throw new OPCUAException(Messages.getString("OPCUAMachineAdapterImpl.error_reading_entries"), ee);
		}

	}
	// The path is relative to the home directory. A missing file throws IllegalArgumentException
	// before JAXB runs.
	private void loadConfiguration(String filePath) throws IllegalArgumentException, JAXBException{
		File machineConfigFile = new File(PREDIX_HOME_DIR + filePath);

		if (!machineConfigFile.exists()){
	    	throw new IllegalArgumentException();
	    }
    	JAXBContext jaxbContext = JAXBContext.newInstance(OPCUAMachineAdapterConfig.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		adapterConfig = (OPCUAMachineAdapterConfig)jaxbUnmarshaller.unmarshal(machineConfigFile);
		
		// Maps node names to built nodes so subscription entries, which refer to nodes by name,
		// can be resolved. With duplicate names the later node wins here.
		Map<String,OPCUADataNode> existingNodes = new HashMap<String,OPCUADataNode>();
		
		for (OPCUADataNodeConfig node : adapterConfig.getDataNodeConfigs()) {
			// Each node records this adapter's id and an address derived from its string id.
			OPCUADataNode opcUaNode = new OPCUADataNode(getId(),node.getName(), node.getStringId());
			opcUaNode.setAddress(createPDataNodeAddress(node.getStringId()));
			dataNodes.put(opcUaNode.getNodeId(), opcUaNode);
			existingNodes.put(node.getName(), opcUaNode);
		}
	
		for (OPCUASubscriptionConfig subscriptionConfig : adapterConfig.getSubscriptionConfigs()){
			// Subscriptions without a name are logged and skipped entirely.
			if (subscriptionConfig.getName() == null || subscriptionConfig.getName().isEmpty()){
				_logger.error(Messages.getString("OPCUAClientImpl.missing_subscription_name"));
			} else {
				List<OPCUADataNode> nodes = new ArrayList<OPCUADataNode>();
				for (OPCUADataNodeConfig node : subscriptionConfig.getDataNodes()) {
					OPCUADataNode nodeCandidate = existingNodes.get(node.getName());
					// Unknown node names are logged and left out. The subscription is still
					// created with the nodes that resolved, possibly none.
					if (nodeCandidate != null){
						nodes.add(nodeCandidate);
					} else {
						_logger.error(Messages.getString("OPCUAMachineAdapterImpl.adapter_name_not_found",subscriptionConfig.getName(), node.getName()));
					}
				}
				OPCUASubscription subscription = new OPCUASubscription(this, subscriptionConfig.getName(), subscriptionConfig.getPublishingInterval(), nodes);
				dataSubscriptions.put(subscription.getId(), subscription);
			}
		}
	}
	
	// Marks Stopping only when a connection exists. It then deletes every subscription, clears
	// nodes and bound listeners, and always ends in Stopped.
	synchronized void dropXmlResources() {
		if (opcUaClient != null && opcUaClient.isConnected()) {
			adapterState = MachineAdapterState.Stopping;
			opcUaClient.disconnect();
		}
		
		// Iterates over a copied key array because removeDataSubscription removes entries from the
		// map being walked.
		for (UUID subscId : dataSubscriptions.keySet().toArray(new UUID[0])){
			removeDataSubscription(subscId);
		}
		
		dataNodes.clear();
		// Listeners bound through addSubscriber are forgotten here as well.
		dataSubscribers.clear();
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("OPCUAMachineAdapter Service Stopped"); //$NON-NLS-1$
		}
		adapterState = MachineAdapterState.Stopped;

    }
	
	// Maps the configuration values to the OPC UA stack's SecurityMode. Config.securityMode is
	// parsed by these constant names, with NONE as the default.
	public enum OpcUaSecurityMode {
		NONE(SecurityMode.NONE),
		BASIC128RSA15_SIGN(SecurityMode.BASIC128RSA15_SIGN),
		BASIC128RSA15_SIGN_ENCRYPT(SecurityMode.BASIC128RSA15_SIGN_ENCRYPT),
		BASIC256_SIGN(SecurityMode.BASIC256_SIGN),
		BASIC256_SIGN_ENCRYPT(SecurityMode.BASIC256_SIGN_ENCRYPT),
		BASIC256SHA256_SIGN(SecurityMode.BASIC256SHA256_SIGN),
		BASIC256SHA256_SIGN_ENCRYPT(SecurityMode.BASIC256SHA256_SIGN_ENCRYPT);
		
		private SecurityMode securityMode;
		
		private OpcUaSecurityMode(SecurityMode mode){
			securityMode = mode;
		}
	
		public SecurityMode getSecurityMode(){
			return securityMode;
		}
	}
	
	// Metatype definition; each id equals the matching property constant, so Configurable and
	// props.get read the same keys.
	@Meta.OCD(name="%component.name", localization="OSGI-INF/l10n/bundle")
	interface Config {	
		@Meta.AD(name="%configFile.name", description="%configFile.description", id=CONFIG_FILE_PATH, required=false, deflt="")
		public String configFile();
		@Meta.AD(name="%adapterName.name", description="%adapterName.description", id=ADAPTER_NAME, required=false, deflt="OPC-UA Machine Adapter")
		public String adapterName();
		@Meta.AD(name="%adapterDescription.name", description="%adapterDescription.description", id=ADAPTER_DESC, required=false, deflt="")
		public String adapterDescription();
		
		@Meta.AD(name="%securityMode.name", description="%securityMode.description", id=SECURITY_MODE, deflt="NONE")
		public OpcUaSecurityMode securityMode();

		@Meta.AD(name="%keystorePath.name", description="%keystorePath.description", id=KEYSTORE_PATH, required=false, deflt="")
		public String keystorePath();
		@Meta.AD(name="%keystoreType.name", description="%keystoreType.description", id=KEYSTORE_TYPE, required=false, deflt="")
		public String keystoreType();
		@Meta.AD(name="%keystorePassword.name", description="%keystorePassword.description", id=KEYSTORE_PASSWORD, required=false, deflt="")
		public String keystorePassword();
		@Meta.AD(name="%keyAlias.name", description="%keyAlias.description", id=KEY_ALIAS, required=false, deflt="")
		public String keyAlias();
		@Meta.AD(name="%keyPassword.name", description="%keyPassword.description", id=KEY_PASSWORD, required=false, deflt="")
		public String keyPassword();
		
		@Meta.AD(name="%truststorePath.name", description="%truststorePath.description", id=TRUSTSTORE_PATH, required=false, deflt="")
		public String truststorePath();
		@Meta.AD(name="%truststoreType.name", description="%truststoreType.description", id=TRUSTSTORE_TYPE, required=false, deflt="")
		public String truststoreType();
		@Meta.AD(name="%truststorePassword.name", description="%truststorePassword.description", id=TRUSTSTORE_PASSWORD, required=false, deflt="")
		public String truststorePassword();
	}

	private URI createPDataNodeAddress(String opcUaNodeId) {
		try {
			URI serverUri = new URI(adapterConfig.getClientConfig().getServerUri());
			
			// Path is /<server scheme>/<node id with every ':' replaced by '/'>
			StringBuilder pathBuilder = new StringBuilder();
			pathBuilder.append('/');
			pathBuilder.append(serverUri.getScheme());
			pathBuilder.append('/');
			String nodeIdFormatted = opcUaNodeId.replace(':', '/');
			pathBuilder.append(nodeIdFormatted);
			return new URI(SERVICE_PID, null, serverUri.getHost(), serverUri.getPort(), pathBuilder.toString(), null, null);
		} catch (URISyntaxException ee){
			// Rethrown unchecked, so initUaClient treats it like a missing file.
			throw new IllegalArgumentException(ee);
		}
	}
	
	/*
	 *  Converts OPC UA DataValue to PDataValue
	 */
	public PDataValue toPDataValue(UUID dataSourceNodeId,DataValue value) {
		// Also null when the wrapped variant holds no value. Callers such as readData must handle
		// a null result.
		if(value == null){
			return null;
		}
		// OPC UA value could be any kind of type
		Object val = value.getValue().getValue();
		if(val == null){
			return null;
		}

		// Only Number, Boolean and String values are supported
		if (val instanceof Number || val instanceof Boolean || val instanceof String) {
			PEnvelope pEnvelope = new PEnvelope(val);
			PQuality.QualityEnum dataQuality;

			// Quality is GOOD only when a status code is present and good; a missing status counts
			// as BAD.
			if(value.getStatusCode()!= null){
				StatusCode statusCode=value.getStatusCode();
				if(statusCode.isGood()){
					dataQuality = PQuality.QualityEnum.GOOD;
				}else{
					dataQuality = PQuality.QualityEnum.BAD;
				}
			}else{
				dataQuality = PQuality.QualityEnum.BAD;
			}

			// The node id must be in dataNodes, because name and address are copied from the
			// registered node.
			PDataValue pDataValue = new PDataValue(dataNodes.get(dataSourceNodeId).getName(), dataSourceNodeId, pEnvelope, dataQuality);
			pDataValue.setAddress(dataNodes.get(dataSourceNodeId).getAddress());
			return pDataValue;
		}
		else {
			_logger.error(Messages.getString("OPCUAClientImpl.data_type_error") + val.getClass().toString()); //$NON-NLS-1$
			return null;
		}
	}
	
	@Override
	public void xmlFileAdded(String xmlFile) {
		if (!ignoreXmlFileAdded){
			// Runs initialization inside a privileged block, so it uses this code's own
			// permissions rather than those of the monitor thread's callers.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					initUaClient();
				    return null; // nothing to return
				}
			});
		}
	}
	@Override
	public void xmlFileUpdated(String xmlFile) {
		// Deletion clears ignoreXmlFileAdded first, so the following add always rebuilds the
		// client from the changed file.
		xmlFileDeleted(xmlFile);
		xmlFileAdded(xmlFile);
	}
	@Override
	public void xmlFileDeleted(String xmlFile) {
		// From now on any add event rebuilds the client, including the first after activate had
		// already initialized.
		ignoreXmlFileAdded = false;
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				dropXmlResources();
			    return null;
			}
		});
	}
	@Override
	public String[] getXmlFilesList() {
		if (config.configFile() != null && !config.configFile().isEmpty()){
			// Only the bare file name is reported, without its directory; null is returned when no
			// file is configured.
			return new String[]{new File(config.configFile()).getName()};
		}
		return null;
	}
	
}
