/*
 * Keeps the naming manager's administered objects (topics, queues and seven kinds of connection
 * factory) in an XML file and moves them between that file and memory. start() works out the file
 * path, tidies any .old or .new files left by an interrupted save, then parses the file with DOM
 * into a NamedObjects tree. saveConfigurations() rebuilds that tree from the metadata the naming
 * manager enumerates. It writes the tree after a generated DTD to a .new file and swaps it in
 * through a .old backup. configure and setLogger must run before start, and setNamingManager
 * before saveConfigurations, because those methods read the fields they set without null checks.
 */
package pelvibex.jms.nm.xml;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.md.UnifiedConnectionFactoryMetaData;
import pelvibex.jms.md.UnifiedXAConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.nm.NmErrorCodes;
import pelvibex.jms.nm.xml.config.AdminConnectionFactories;
import pelvibex.jms.nm.xml.config.AdminConnectionFactory;
import pelvibex.jms.nm.xml.config.CompressionInfo;
import pelvibex.jms.nm.xml.config.ConnectionFactories;
import pelvibex.jms.nm.xml.config.ConnectionFactory;
import pelvibex.jms.nm.xml.config.EncryptionInfo;
import pelvibex.jms.nm.xml.config.NamedObjects;
import pelvibex.jms.nm.xml.config.NamingManagerConfig;
import pelvibex.jms.nm.xml.config.Queue;
import pelvibex.jms.nm.xml.config.QueueConnectionFactories;
import pelvibex.jms.nm.xml.config.QueueConnectionFactory;
import pelvibex.jms.nm.xml.config.Queues;
import pelvibex.jms.nm.xml.config.Topic;
import pelvibex.jms.nm.xml.config.TopicConnectionFactories;
import pelvibex.jms.nm.xml.config.TopicConnectionFactory;
import pelvibex.jms.nm.xml.config.Topics;
import pelvibex.jms.nm.xml.config.XAConnectionFactories;
import pelvibex.jms.nm.xml.config.XAConnectionFactory;
import pelvibex.jms.nm.xml.config.XAQueueConnectionFactories;
import pelvibex.jms.nm.xml.config.XAQueueConnectionFactory;
import pelvibex.jms.nm.xml.config.XATopicConnectionFactories;
import pelvibex.jms.nm.xml.config.XATopicConnectionFactory;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Package-private. Code in this package creates it through the empty constructor and then supplies
 * the configuration, logger and naming manager through setters.
 */
class NamingConfigurationManager implements NmErrorCodes {
	// Attributes

	private IPelvibexLoggerFactory loggerFactory = null;

	/**
	 * Set by setLogger and used without null checks wherever this class logs, including the delete
	 * cleanup in resolveConfigFile and saveConfigurations and the number parsing in
	 * createCompressionInfo. It therefore has to be set before start or save can log.
	 */
	private IPelvibexLogger logger = null;

	/**
	 * Source of the live JMSMetaData objects that buildNamedObjects enumerates on every save. Only
	 * setNamingManager writes it, and stop clears it.
	 */
	private NamingManagerImpl namingManager;

	/**
	 * Supplies the directory and file name that resolveConfigFile reads once during start. It must
	 * be non-null by then.
	 */
	private NamingManagerConfig configuration = null;

	/**
	 * Path of the main file, fixed by start. saveConfigurations derives the .new and .old sibling
	 * names by appending those suffixes to it.
	 */
	private String configFilePath = null;

	/**
	 * Starts as an empty tree, so getNamedObjects still returns a tree when no file exists at
	 * start. loadConfigurations fills it in place, while buildNamedObjects replaces it with a
	 * fresh instance on every save.
	 */
	private NamedObjects namedObjects = new NamedObjects();

	/**
	 * The factory is stored before the lookup, so it stays set even if getLogger throws. In that
	 * case logger keeps its previous value and the PelvibexException propagates to the caller.
	 */
	public void setLogger(IPelvibexLoggerFactory iLoggerFactory) throws PelvibexException {
		loggerFactory = iLoggerFactory;
		logger = loggerFactory.getLogger("Pelvibex.FMQ.Services.FmqNamingManagerServices");
	}

	public NamingConfigurationManager() {
	}

	/**
	 * Only stored here. start never reads it, so it may be supplied after start but must be
	 * present before the first saveConfigurations.
	 */
	public void setNamingManager(NamingManagerImpl namingManager) {
		this.namingManager = namingManager;
	}

	/**
	 * Only stores the object. Its path and file name are read later, once, when start resolves the
	 * file.
	 */
	public void configure(NamingManagerConfig config) {
		this.configuration = config;
	}

	/**
	 * The order matters. loadConfigurations opens configFilePath, which resolveConfigFile has to
	 * set first, and resolveConfigFile may restore the main file from its .old backup before the
	 * parse sees it.
	 */
	public void start() throws PelvibexException {
		// find out the filename
		configFilePath = resolveConfigFile();

		// parse contents of this file and put them in the named objects
		loadConfigurations();
	}

	/**
	 * Drops references without saving anything. Afterwards getNamedObjects returns null and
	 * saveConfigurations has no naming manager to enumerate, so setNamingManager is needed again
	 * before any further save.
	 */
	public void stop() {
		configFilePath = null;
		namedObjects = null;
		namingManager = null;
	}

	/**
	 * This method saves the NamingManager configurations to the backing
	 * persistent store.
	 * 
	 * @exception PelvibexException
	 *                if it fails to dump the configurations.
	 */
	public void saveConfigurations() throws PelvibexException {
		// Rebuilding first makes the file reflect the naming manager's current objects. It
		// replaces namedObjects even when the write below then fails.
		buildNamedObjects();

		try {
			// Writing to a sibling .new file keeps the current file intact until the new content
			// has been completely written and closed.
			String tmpFilePath = configFilePath + ".new";
			File saveAsFile = new File(tmpFilePath);

			// The stream is opened outside the inner try. If opening fails, nothing needs closing
			// and the IOException goes straight to the outer catch.
			FileOutputStream f = new FileOutputStream(saveAsFile);
			OutputStreamWriter writer = null;
			try {
				// The writer's encoding matches the UTF-8 encoding declared in the XML header that
				// buildDtd produces, so the parser in loadConfigurations decodes the bytes the
				// same way.
				writer = new OutputStreamWriter(f, "UTF-8");

				String dtdData = buildDtd();
				// Everything is written in one call: the declaration, the comment header and the
				// internal DTD, followed by the serialized tree. The DOCTYPE names NamedObjects as
				// the root element whose children loadConfigurations walks.
				writer.write(dtdData + namedObjects.toString());
			} finally {
				// The nested finally blocks close the writer first, which also flushes its
				// buffered characters, and then the underlying stream. The stream is closed even
				// when the writer was never created or its close throws.
				try {
					if (writer != null)
						writer.close();
				} finally {
					f.close();
				}
			}

			// Rename current admin.xml
			File oldAdminFile = new File(configFilePath + ".old");

			// A stale .old from an earlier save is removed so that the rename below has a free
			// target. The delete's result is not checked; if the file survives, the rename may
			// fail and raise the save error.
			try {
				if (oldAdminFile.exists()) // if admin.xml.old exists then
					// delete it.
					oldAdminFile.delete();
			} catch (SecurityException se) {
				// A SecurityException from the existence check or the delete is only logged at
				// debug level, and the save carries on.
				logger.debug(se);
			}

			File currentAdminFile = new File(configFilePath);
			// The current file becomes the .old backup. If it exists but cannot be renamed, the
			// save stops with the .new file left on disk, and the next start deletes that file
			// because the main file is still present.
			if ((currentAdminFile.exists()) && (!currentAdminFile.renameTo(oldAdminFile)))
				throw new PelvibexException(NamingConfigurationManager.class, "CONFIGURATION_FILE_SAVE_ERROR",
						"NamingConfigurationManager.saveConfigurations.toBeFilled0");

			// Moves the new content into place. If this rename fails after the backup step, the
			// main path is empty and .old holds the previous content, which the next start renames
			// back.
			if (!saveAsFile.renameTo(currentAdminFile))
				throw new PelvibexException(NamingConfigurationManager.class, "CONFIGURATION_FILE_SAVE_ERROR",
						"NamingConfigurationManager.saveConfigurations.toBeFilled1");

			// Once both renames have succeeded the backup is no longer needed. Removing it means a
			// normal save leaves only the main file.
			oldAdminFile = new File(configFilePath + ".old");
			try {
				if (oldAdminFile.exists()) // if admin.xml.old exists then
					// delete it.
					oldAdminFile.delete();
			} catch (SecurityException se) {
				logger.debug(se);
			}
		} catch (IOException e) {
			// Failures to open, write or close are wrapped under the same save error code. The
			// rename steps are never reached in that case, so the previous main file stays
			// untouched.
			throw new PelvibexException(NamingConfigurationManager.class, "CONFIGURATION_FILE_SAVE_ERROR", e);
		}
		// Reached only after the new file has replaced the old one.
		logger.trace(NamingConfigurationManager.class, "trace.NamingConfigurationManager.saveConfigurations.toBeFilled0");
	}

	/**
	 * Package-private accessor returning the live tree, not a copy. After start it holds what the
	 * file contained, after each save the tree rebuilt from the naming manager, and after stop
	 * null.
	 */
	NamedObjects getNamedObjects() {
		return namedObjects;
	}

	/**
	 * This method builds the dtd string.
	 * 
	 * @return String representing the dtd of Administered objects XML file.
	 */
	private String buildDtd() {
		// Builds the prologue that saveConfigurations writes before the serialized tree. It holds
		// the UTF-8 XML declaration, a comment header embedding
		// IPelvibexBuildConstants.PRODUCT_NAME, and an internal DOCTYPE subset that declares
		// NamedObjects and every element and attribute the file uses. Each container, such as
		// Topics or QueueConnectionFactories, is declared with one or more children. IsTemporary,
		// StorageType, EnableEncryption and EnableCompression carry declared defaults.
		StringBuilder xmlContentBuilder = new StringBuilder();

		// build the dtd

		xmlContentBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
		        .append("<!-- edited with XML Spy v3.5 NT (http://www.xmlspy.com) by  () -->\n")
		        .append("<!--\n").append("File       \t:Admin.xml\n").append("Authors    \t:Acme MQ Team\n")
		        .append("Version    \t:").append(IPelvibexBuildConstants.PRODUCT_NAME).append("\n")
		        .append("(c) 2000-2005  Acme Corp, \n").append("All rights reserved.\n")
		        .append("Description : This dtd defines the named objects used \n")
		        .append("in AcmeMQServer. Named Objects can contain 0 to n\n")
		        .append("topics, queues, QCFs, TCFs, ACFs, etc.\n").append("-->\n").append("<!DOCTYPE NamedObjects [\n")
		        .append("<!ELEMENT NamedObjects (Topics?, Queues?, AdminConnectionFactories?, TopicConnectionFactories?, QueueConnectionFactories?, ConnectionFactories?, XATopicConnectionFactories?, XAQueueConnectionFactories?, XAConnectionFactories?)>\n")
		        .append("<!--\n")
		        .append("Topics can contain one or more topics. Various topic parameters represent\n")
		        .append("1. Name : Name of the topic\n").append("2. Description : Description of the topic\n")
		        .append("3. EncryptionInfo : encryption related info. This includes key and algo \n")
		        .append("used to do encryption\n")
		        .append("4. CompressionInfo : Compression related info. This includes compression\n")
		        .append("level and compression strategy used to do compression. Compression level\n")
		        .append("should be between 0 and 9.\n").append("5. StorageURL : represents the storage URL\n")
		        .append("6. IsTemporary : indicates whether the topic is temporary or not.\n")
		        .append("7. StorageType : represents the storage type of the topic. This could be\n")
		        .append("either file-based database or an rdbms.\n").append("-->\n")
		        .append("<!ELEMENT Topics (Topic+)>\n")
		        .append("<!ELEMENT Topic (Name, Description?, EncryptionInfo?, CompressionInfo?, StorageURL?, Parameter*)>\n")
		        .append("<!ATTLIST Topic\n").append("IsTemporary (TRUE | FALSE) \"FALSE\"\n")
		        .append("StorageType (FILE_BASED_DATABASE | RDBMS_BASED_DATABASE) \"FILE_BASED_DATABASE\"\n")
		        .append(">\n").append("<!--\n")
		        .append("Same description as above holds for queues as well.\n").append("-->\n")
		        .append("<!ELEMENT Queues (Queue+)>\n")
		        .append("<!ELEMENT Queue (Name, Description?, EncryptionInfo?, CompressionInfo?, StorageURL?, Parameter*)>\n")
		        .append("<!ATTLIST Queue\n").append("IsTemporary (TRUE | FALSE) \"FALSE\"\n")
		        .append("StorageType (FILE_BASED_DATABASE | RDBMS_BASED_DATABASE) \"FILE_BASED_DATABASE\"\n")
		        .append(">\n").append("<!ELEMENT EncryptionInfo (EncryptionAlgo?, EncryptionKey?)>\n")
		        .append("<!ATTLIST EncryptionInfo\n").append("EnableEncryption (true | false) \"false\"\n")
		        .append(">\n").append("<!ELEMENT CompressionInfo (CompressionLevel?, CompressionStrategy?)>\n")
		        .append("<!ATTLIST CompressionInfo\n").append("EnableCompression (true | false) \"false\"\n")
		        .append(">\n").append("<!--\n")
		        .append("ConnectionFactories contain one or more connection factories. Connection\n")
		        .append("factories (CF) could be TopicCF, QueueCF, XATopicCF, XAQueueCF, AdminCF,\n")
		        .append("CF or XACF. Description of various parameters\n")
		        .append("1. Name : Name of the connection factory\n").append("2. Description : description of CF\n")
		        .append("3. ConnectURL : URL of the server to which the connections should be made\n")
		        .append("by this connection factory.\n")
		        .append("4. BackupConnectURLs : A semicolon separated list of backup URLs used to\n")
		        .append("create connection in case server represented by primary URL is down.\n")
		        .append("5. ConnectionClientID : clientID representing clientID of all the connections\n")
		        .append("that are created using this connection factory\n")
		        .append("6. UpdateConnectURL : indicates whether connectURL should be updated or not.\n")
		        .append("This is used in case of machines having virtual IP. By default, it is false.\n")
		        .append("7. DisablePing - disables the ping functionality for this connection factory.\n")
		        .append("This implies that no pinging would be done by AcmeMQ runtime for all\n")
		        .append("connections created by this connection factory.\n")
		        .append("8. AllowDurableConnections : Enables durable connections for this connection\n")
		        .append("factory\n")
		        .append("9. DurableConnectionsBaseDir : represents the base directory for client side\n")
		        .append("caching of messages for all connections created by this connection\n")
		        .append("factory.\n")
		        .append("10. CompressionManager : sets the compression manager class name used for\n")
		        .append("message compression.\n")
		        .append("Default value is pelvibex.jms.services.msg.compression.def.CompressionManagerImpl\n")
				.append("11. TransportProtocol : transport protocol used for communication with\n")
				.append("FMQ server\n")
		        .append("12. SecurityProtocol : Security protocol used for communication with\n")
				.append("FMQ server\n")
		        .append("13. SecurityManager : Security manager that will be used to make SSL connections.\n")
		        .append("14. HTTPProxyURL : URL of the HTTP proxy through HTTP based connections created\n")
		        .append("by this connection factory will be routed.\n")
		        .append("15. SOCKSProxyURL : URL of the SOCKS proxy through HTTP based connections created\n")
		        .append("by this connection factory will be routed.\n")
		        .append("16. ProxyAuthenticationRealm : Authentication realm used on the proxy for\n")
		        .append("HTTP connections.\n")
		        .append("17. ProxyPrincipal : User name for the proxy used for HTTP connections.\n")
		        .append("18. ProxyCredentials : Password used for the proxy for HTTP connections.\n")
		        .append("ProxyType : Type of the proxy used for HTTP connections\n")
		        .append("19. ClientProxyURL : URL of the client side proxy used for TCP connections.\n")
		        .append("20. ServerProxyURL : URL of the server side proxy used for TCP connections.\n")
		        .append("21. EnableCBR : enables Content based routing for all connections created\n")
		        .append("using this connection factory\n")
		        .append("22. MaxDurableConnectionReconnectAttempts : maximum number of reconnect\n")
		        .append("attempts that will be made by durable connection created using this\n")
		        .append("connection factory in case FMQ server is down.\n")
		        .append("23. DurableConnectionReconnectInterval : Interval between two successive\n")
		        .append("reconnect attempts\n")
		        .append("24. DisableSendingCSPStoredMessages : disables sending CSP stored messages\n")
		        .append("to server in case server comes up again.\n")
		        .append("25. SocketTimeout : socket timeout value\n")
		        .append("26. XASocketTimeout : socket timeout value used by XA connection factories\n")
		        .append("27. MaxSocketCreationTries : maximum attempts made for socket creation with\n")
		        .append("FMQ server.\n")
		        .append("28. SleepBetweenSocketCreationTries : sleep between two successive socket\n")
		        .append("creation tries.\n")
		        .append("29. CreateLocalSocket : represents whether local socket should be created\n")
		        .append("or not.\n")
		        .append("30. LookUpPreferredServer : indicates that preferred server be used for\n")
		        .append("all connections created using this connection factory\n")
		        .append("31. AutoDispatchConnections : indicates whether dispatcher should be used\n")
		        .append("for creating connections or not.\n")
		        .append("-->\n").append("<!ELEMENT QueueConnectionFactories (QueueConnectionFactory+)>\n")
		        .append("<!ELEMENT QueueConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT TopicConnectionFactories (TopicConnectionFactory+)>\n")
		        .append("<!ELEMENT TopicConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT XAQueueConnectionFactories (XAQueueConnectionFactory+)>\n")
		        .append("<!ELEMENT XAQueueConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT XATopicConnectionFactories (XATopicConnectionFactory+)>\n")
		        .append("<!ELEMENT XATopicConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT AdminConnectionFactories (AdminConnectionFactory+)>\n")
		        .append("<!ELEMENT AdminConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT ConnectionFactories (ConnectionFactory+)>\n")
		        .append("<!ELEMENT ConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT XAConnectionFactories (XAConnectionFactory+)>\n")
		        .append("<!ELEMENT XAConnectionFactory (Name, Description?, ConnectURL, BackupConnectURLs?, ConnectionClientID?, DisablePing?, AllowDurableConnections?, DurableConnectionsBaseDir?, CompressionManager?, TransportProtocol?, SecurityProtocol?, SecurityManager?, HTTPProxyURL?, SocksProxyURL?, ProxyAuthenticationRealm?, ProxyPrincipal?, ProxyCredentials?, ProxyType?, ClientProxyURL?, ServerProxyURL?, EnableCBR?, MaxDurableConnectionReconnectAttempts?, DurableConnectionReconnectInterval?, DisableSendingCSPStoredMessages?, SocketTimeout?, XASocketTimeout?, MaxSocketCreationTries?, SleepBetweenSocketCreationTries?, CreateLocalSocket?, LookupPreferredServer?, AutoDispatchConnections?, UpdateConnectURL?, Parameter*)>\n")
		        .append("<!ELEMENT Name (#PCDATA)>\n").append("<!ELEMENT Description (#PCDATA)>\n")
		        .append("<!ELEMENT StorageURL (#PCDATA)>\n").append("<!ELEMENT EncryptionAlgo (#PCDATA)>\n")
		        .append("<!ELEMENT EncryptionKey (#PCDATA)>\n").append("<!ELEMENT CompressionLevel (#PCDATA)>\n")
		        .append("<!ELEMENT CompressionStrategy (#PCDATA)>\n").append("<!ELEMENT ConnectURL (#PCDATA)>\n")
		        .append("<!ELEMENT BackupConnectURLs (#PCDATA)>\n").append("<!ELEMENT ConnectionClientID (#PCDATA)>\n")
		        .append("<!ELEMENT TransportProtocol (#PCDATA)>\n").append("<!ELEMENT SecurityProtocol (#PCDATA)>\n")
		        .append("<!ELEMENT SecurityManager (#PCDATA)>\n").append("<!ELEMENT DisablePing (#PCDATA)>\n")
		        .append("<!ELEMENT AllowDurableConnections (#PCDATA)>\n")
		        .append("<!ELEMENT DurableConnectionsBaseDir (#PCDATA)>\n")
		        .append("<!ELEMENT CompressionManager (#PCDATA)>\n").append("<!ELEMENT HTTPProxyURL (#PCDATA)>\n")
		        .append("<!ELEMENT SocksProxyURL (#PCDATA)>\n")
		        .append("<!ELEMENT ProxyAuthenticationRealm (#PCDATA)>\n")
		        .append("<!ELEMENT ProxyPrincipal (#PCDATA)>\n").append("<!ELEMENT ProxyCredentials (#PCDATA)>\n")
		        .append("<!ELEMENT ProxyType (#PCDATA)>\n").append("<!ELEMENT ClientProxyURL (#PCDATA)>\n")
		        .append("<!ELEMENT ServerProxyURL (#PCDATA)>\n").append("<!ELEMENT EnableCBR (#PCDATA)>\n")
		        .append("<!ELEMENT MaxDurableConnectionReconnectAttempts (#PCDATA)>\n")
		        .append("<!ELEMENT DurableConnectionReconnectInterval (#PCDATA)>\n")
		        .append("<!ELEMENT DisableSendingCSPStoredMessages (#PCDATA)>\n")
		        .append("<!ELEMENT SocketTimeout (#PCDATA)>\n").append("<!ELEMENT XASocketTimeout (#PCDATA)>\n")
		        .append("<!ELEMENT MaxSocketCreationTries (#PCDATA)>\n")
		        .append("<!ELEMENT SleepBetweenSocketCreationTries (#PCDATA)>\n")
		        .append("<!ELEMENT CreateLocalSocket (#PCDATA)>\n")
		        .append("<!ELEMENT LookupPreferredServer (#PCDATA)>\n")
		        .append("<!ELEMENT AutoDispatchConnections (#PCDATA)>\n")
		        .append("<!ELEMENT UpdateConnectURL (#PCDATA)>\n")
		        .append("<!ELEMENT Parameter (#PCDATA)>\n").append("<!ATTLIST Parameter\n")
		        .append("Name CDATA #REQUIRED\n").append(">\n").append("]>\n");

		// The text holds no per-object data, so every call within one build returns the same
		// string.
		return xmlContentBuilder.toString();
	}

	/**
	 * This method fills up the named objects by getting information from the
	 * corresponding MetaData objects held by the naming manager.
	 * 
	 * @exception PelvibexException
	 *                if it fails to build the <code>NamedObjects</code>.
	 */
	private void buildNamedObjects() throws PelvibexException {
		// A fresh tree on each save, so objects removed from the naming manager since the last
		// load or save disappear from the file.
		namedObjects = new NamedObjects();
		// One list per section. Each list is attached to the tree below only if it received at
		// least one entry.
		Topics topics = new Topics();
		Queues queues = new Queues();
		QueueConnectionFactories qcfs = new QueueConnectionFactories();
		XAQueueConnectionFactories xaqcfs = new XAQueueConnectionFactories();
		TopicConnectionFactories tcfs = new TopicConnectionFactories();
		XATopicConnectionFactories xatcfs = new XATopicConnectionFactories();
		AdminConnectionFactories acfs = new AdminConnectionFactories();
		ConnectionFactories cfs = new ConnectionFactories();
		XAConnectionFactories xacfs = new XAConnectionFactories();

		// Raw enumeration: each element is cast to JMSMetaData. Metadata of any type not tested in
		// the chain below is left out of the file.
		Enumeration enumeration = namingManager.elements();

		while (enumeration.hasMoreElements()) {
			JMSMetaData metaData = (JMSMetaData) enumeration.nextElement();

			if (metaData instanceof TopicMetaData) {
				TopicMetaData topicMetaData = (TopicMetaData) metaData;
				Topic topic = new Topic();
				topic.setDescription(topicMetaData.getDescription());
				// Topic names are stored upper-cased, so a topic named orders is written as
				// ORDERS. Factory names further down keep the case they were given.
				topic.setName(topicMetaData.getName().toUpperCase());
				topic.setStorageURL(topicMetaData.getStorageURL());
				topic.setTemporary(topicMetaData.isTemporary());
				topic.setParams(topicMetaData.getConfigParams());

				// Maps the byte code to the DTD's StorageType values. RDBMS_BASED_DATABASE stays
				// as is, FILE_BASED_DATABASE and DEFAULT_DATABASE_TYPE both become
				// FILE_BASED_DATABASE, and any other value leaves the storage type unset on the
				// topic.
				byte storageType = topicMetaData.getStorageType();
				if (storageType == IPelvibexConstants.RDBMS_BASED_DATABASE)
					topic.setStorageType("RDBMS_BASED_DATABASE");
				else if (storageType == IPelvibexConstants.FILE_BASED_DATABASE
						|| storageType == IPelvibexConstants.DEFAULT_DATABASE_TYPE)
					topic.setStorageType("FILE_BASED_DATABASE");

				// A CompressionInfo is attached only when compression is enabled. A level of -1,
				// which createCompressionInfo also produces for a level it cannot parse, means
				// neither level nor strategy is copied, so the element carries only the enabled
				// flag.
				if (topicMetaData.isCompressionEnabled()) {
					CompressionInfo compressionInfo = new CompressionInfo(true);
					int compressionLevel = topicMetaData.getCompressionLevel();
					if (compressionLevel != -1) {

						compressionInfo.setCompressionLevel(compressionLevel);
						compressionInfo.setCompressionStrategy(topicMetaData.getCompressionStrategy());
					}
					topic.setCompressionInfo(compressionInfo);
				}
				// Encryption follows the same shape. The enabled flag is always recorded, while
				// algorithm and key are copied only when an algorithm is set, so a key with a null
				// algorithm is not written.
				if (topicMetaData.isEncrypted()) {
					EncryptionInfo encryptionInfo = new EncryptionInfo(true);
					String algoName = topicMetaData.getAlgo();
					if (algoName != null) {
						encryptionInfo.setAlgo(algoName);
						encryptionInfo.setKey(topicMetaData.getKey());
					}
					topic.setEncryptionInfo(encryptionInfo);
				}
				topics.addTopic(topic);
			} else if (metaData instanceof QueueMetaData) {
				// Queues get the same name upper-casing, storage-type mapping and compression and
				// encryption handling as topics above.
				QueueMetaData queueMetaData = (QueueMetaData) metaData;
				Queue queue = new Queue();
				queue.setDescription(queueMetaData.getDescription());
				queue.setName(queueMetaData.getName().toUpperCase());
				queue.setStorageURL(queueMetaData.getStorageURL());
				queue.setTemporary(queueMetaData.isTemporary());
				byte storageType = queueMetaData.getStorageType();
				if (storageType == IPelvibexConstants.RDBMS_BASED_DATABASE)
					queue.setStorageType("RDBMS_BASED_DATABASE");
				else if (storageType == IPelvibexConstants.FILE_BASED_DATABASE
						|| storageType == IPelvibexConstants.DEFAULT_DATABASE_TYPE)
					queue.setStorageType("FILE_BASED_DATABASE");

				if (queueMetaData.isCompressionEnabled()) {
					CompressionInfo compressionInfo = new CompressionInfo(true);
					int compressionLevel = queueMetaData.getCompressionLevel();
					if (compressionLevel != -1) {
						compressionInfo.setCompressionLevel(compressionLevel);
						compressionInfo.setCompressionStrategy(queueMetaData.getCompressionStrategy());
					}
					queue.setCompressionInfo(compressionInfo);
				}
				if (queueMetaData.isEncrypted()) {
					EncryptionInfo encryptionInfo = new EncryptionInfo(true);
					String algoName = queueMetaData.getAlgo();
					if (algoName != null) {
						encryptionInfo.setAlgo(algoName);
						encryptionInfo.setKey(queueMetaData.getKey());
					}
					queue.setEncryptionInfo(encryptionInfo);
				}
				queues.addQueue(queue);
			} else if (metaData instanceof XATopicConnectionFactoryMetaData) {
				// Each XA test precedes the matching non-XA test, so an object that passes both
				// instanceof checks is filed only in the XA list. Each factory copies its name,
				// description and parameter table.
				XATopicConnectionFactoryMetaData xatcfMetadata = (XATopicConnectionFactoryMetaData) metaData;
				XATopicConnectionFactory xatcf = new XATopicConnectionFactory();
				xatcf.setName(xatcfMetadata.getName());
				xatcf.setDescription(xatcfMetadata.getDescription());
				xatcf.setFactoryMetadataParams(xatcfMetadata.getFactoryMetadataParams());
				xatcfs.addXATopicConnectionFactory(xatcf);
			} else if (metaData instanceof TopicConnectionFactoryMetaData) {
				TopicConnectionFactoryMetaData tcfMetadata = (TopicConnectionFactoryMetaData) metaData;
				TopicConnectionFactory tcf = new TopicConnectionFactory();
				tcf.setName(tcfMetadata.getName());
				tcf.setDescription(tcfMetadata.getDescription());
				tcf.setFactoryMetadataParams(tcfMetadata.getFactoryMetadataParams());
				tcfs.addTopicConnectionFactory(tcf);

			} else if (metaData instanceof XAQueueConnectionFactoryMetaData) {
				XAQueueConnectionFactoryMetaData xaqcfMetadata = (XAQueueConnectionFactoryMetaData) metaData;
				XAQueueConnectionFactory xaqcf = new XAQueueConnectionFactory();
				xaqcf.setName(xaqcfMetadata.getName());
				xaqcf.setDescription(xaqcfMetadata.getDescription());
				xaqcf.setFactoryMetadataParams(xaqcfMetadata.getFactoryMetadataParams());
				xaqcfs.addXAQueueConnectionFactory(xaqcf);
			} else if (metaData instanceof QueueConnectionFactoryMetaData) {
				QueueConnectionFactoryMetaData qcfMetadata = (QueueConnectionFactoryMetaData) metaData;
				QueueConnectionFactory qcf = new QueueConnectionFactory();
				qcf.setName(qcfMetadata.getName());
				qcf.setDescription(qcfMetadata.getDescription());
				qcf.setFactoryMetadataParams(qcfMetadata.getFactoryMetadataParams());
				qcfs.addQueueConnectionFactory(qcf);
			} else if (metaData instanceof AdminConnectionFactoryMetaData) {
				AdminConnectionFactoryMetaData acfMetadata = (AdminConnectionFactoryMetaData) metaData;
				AdminConnectionFactory acf = new AdminConnectionFactory();
				acf.setName(acfMetadata.getName());
				acf.setDescription(acfMetadata.getDescription());
				acf.setFactoryMetadataParams(acfMetadata.getFactoryMetadataParams());
				acfs.addAdminConnectionFactory(acf);
			} else if (metaData instanceof UnifiedXAConnectionFactoryMetaData) {
				// Again the XA variant is tested before the plain one, so an object matching both
				// unified types lands only in the XA list.
				UnifiedXAConnectionFactoryMetaData xacfMetadata = (UnifiedXAConnectionFactoryMetaData) metaData;
				XAConnectionFactory xacf = new XAConnectionFactory();
				xacf.setName(xacfMetadata.getName());
				xacf.setDescription(xacfMetadata.getDescription());
				xacf.setFactoryMetadataParams(xacfMetadata.getFactoryMetadataParams());
				xacfs.addXAConnectionFactory(xacf);
			} else if (metaData instanceof UnifiedConnectionFactoryMetaData) {
				UnifiedConnectionFactoryMetaData cfMetadata = (UnifiedConnectionFactoryMetaData) metaData;
				ConnectionFactory cf = new ConnectionFactory();
				cf.setName(cfMetadata.getName());
				cf.setDescription(cfMetadata.getDescription());
				cf.setFactoryMetadataParams(cfMetadata.getFactoryMetadataParams());
				cfs.addConnectionFactory(cf);
			}
		}

		// Empty lists are skipped, so no container element is written without children. The DTD
		// declares each container with one or more children.
		if (topics.getTopicCount() > 0)
			namedObjects.setTopics(topics);

		if (queues.getQueueCount() > 0)
			namedObjects.setQueues(queues);

		if (acfs.getAdminConnectionFactoryCount() > 0)
			namedObjects.setAdminConnectionFactories(acfs);

		if (qcfs.getQueueConnectionFactoryCount() > 0)
			namedObjects.setQueueConnectionFactories(qcfs);

		if (tcfs.getTopicConnectionFactoryCount() > 0)
			namedObjects.setTopicConnectionFactories(tcfs);

		if (cfs.getConnectionFactoryCount() > 0)
			namedObjects.setConnectionFactories(cfs);

		if (xaqcfs.getXAQueueConnectionFactoryCount() > 0)
			namedObjects.setXAQueueConnectionFactories(xaqcfs);

		if (xatcfs.getXATopicConnectionFactoryCount() > 0)
			namedObjects.setXATopicConnectionFactories(xatcfs);

		if (xacfs.getXAConnectionFactoryCount() > 0)
			namedObjects.setXAConnectionFactories(xacfs);

	}

	/**
	 * This method loads the Administered objects from the configuration file
	 * into the named objects.
	 * 
	 * @exception PelvibexException
	 *                if it fails to load the configurations.
	 */
	private void loadConfigurations() throws PelvibexException {
		// A missing file is not an error. The method returns and namedObjects keeps its current
		// content, which is an empty tree on a first start.
		File xmlConfigFile = new File(configFilePath);
		if (!xmlConfigFile.exists())
			return;

		try {
			// Sets a process-wide system property, so every later
			// DocumentBuilderFactory.newInstance call in the JVM also selects the Xerces
			// implementation. That class has to be on the classpath or newInstance fails.
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
					"org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the internal DTD subset is kept; external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With external general and parameter entities turned off, only the internal DTD
			// subset written by buildDtd is read. Attribute defaults declared there, such as
			// IsTemporary FALSE, can still be filled in by the parser for elements that omit them.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Prepare error handler.

			MyHandler myHandler = new MyHandler();
			// MyHandler turns recoverable parse errors into exceptions, so a malformed file aborts
			// the whole load instead of yielding a partial tree.
			builder.setErrorHandler(myHandler);

			Document document = null;
			// Parse and I/O failures thrown here are caught at the end of the method and rethrown
			// as PelvibexException.
			document = builder.parse(xmlConfigFile);

			// The root's name is not checked, so the children of whatever root element the file
			// has are scanned.
			Element namedObjectsElement = document.getDocumentElement();

			// Walks only the root's direct children. Whitespace text nodes are skipped, and
			// comments fall through harmlessly because their DOM name, #comment, matches none of
			// the section names.
			NodeList childNodes = namedObjectsElement.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);

				if (node.getNodeType() == Node.TEXT_NODE)
					continue;

				// Section names are compared case-insensitively, so topics or TOPICS are read as
				// well. If a section appears more than once, each non-empty occurrence is passed
				// to the setter in turn.
				if (node.getNodeName().equalsIgnoreCase("Topics")) {
					NodeList mChildNodes = node.getChildNodes();

					Topics topics = new Topics();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						// Only Topic children become objects. Any other element name inside Topics
						// is ignored.
						if (mNode.getNodeName().equalsIgnoreCase("Topic"))
							topics.addTopic(createTopic(mNode));
					}

					// A section with no matching child leaves the tree unchanged rather than
					// setting an empty list, the same rule buildNamedObjects follows when saving.
					if (topics.getTopicCount() > 0)
						namedObjects.setTopics(topics);
				} else if (node.getNodeName().equalsIgnoreCase("Queues")) {
					NodeList mChildNodes = node.getChildNodes();

					Queues queues = new Queues();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("Queue"))
							queues.addQueue(createQueue(mNode));
					}

					if (queues.getQueueCount() > 0)
						namedObjects.setQueues(queues);
				} else if (node.getNodeName().equalsIgnoreCase("TopicConnectionFactories")) {
					// The remaining sections follow the same pattern, each with its own child
					// element name and its own create method.
					NodeList mChildNodes = node.getChildNodes();

					TopicConnectionFactories tcfs = new TopicConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("TopicConnectionFactory"))
							tcfs.addTopicConnectionFactory(createTopicConnectionFactory(mNode));
					}

					if (tcfs.getTopicConnectionFactoryCount() > 0)
						namedObjects.setTopicConnectionFactories(tcfs);
				} else if (node.getNodeName().equalsIgnoreCase("QueueConnectionFactories")) {
					NodeList mChildNodes = node.getChildNodes();

					QueueConnectionFactories qcfs = new QueueConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("QueueConnectionFactory"))
							qcfs.addQueueConnectionFactory(createQueueConnectionFactory(mNode));
					}

					if (qcfs.getQueueConnectionFactoryCount() > 0)
						namedObjects.setQueueConnectionFactories(qcfs);
				} else if (node.getNodeName().equalsIgnoreCase("ConnectionFactories")) {
					NodeList mChildNodes = node.getChildNodes();

					ConnectionFactories cfs = new ConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("ConnectionFactory"))
							cfs.addConnectionFactory(createConnectionFactory(mNode));
					}

					if (cfs.getConnectionFactoryCount() > 0)
						namedObjects.setConnectionFactories(cfs);
				} else if (node.getNodeName().equalsIgnoreCase("AdminConnectionFactories")) {
					NodeList mChildNodes = node.getChildNodes();

					AdminConnectionFactories acfs = new AdminConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("AdminConnectionFactory"))
							acfs.addAdminConnectionFactory(createAdminConnectionFactory(mNode));
					}

					if (acfs.getAdminConnectionFactoryCount() > 0)
						namedObjects.setAdminConnectionFactories(acfs);
				} else if (node.getNodeName().equalsIgnoreCase("XATopicConnectionFactories")) {
					NodeList mChildNodes = node.getChildNodes();

					XATopicConnectionFactories xatcfs = new XATopicConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("XATopicConnectionFactory"))
							xatcfs.addXATopicConnectionFactory(createXATopicConnectionFactory(mNode));
					}

					if (xatcfs.getXATopicConnectionFactoryCount() > 0)
						namedObjects.setXATopicConnectionFactories(xatcfs);
				} else if (node.getNodeName().equalsIgnoreCase("XAQueueConnectionFactories")) {
					NodeList mChildNodes = node.getChildNodes();

					XAQueueConnectionFactories xaqcfs = new XAQueueConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("XAQueueConnectionFactory"))
							xaqcfs.addXAQueueConnectionFactory(createXAQueueConnectionFactory(mNode));
					}

					if (xaqcfs.getXAQueueConnectionFactoryCount() > 0)
						namedObjects.setXAQueueConnectionFactories(xaqcfs);
				} else if (node.getNodeName().equalsIgnoreCase("XAConnectionFactories")) {
					NodeList mChildNodes = node.getChildNodes();

					XAConnectionFactories xacfs = new XAConnectionFactories();

					for (int j = 0; j < mChildNodes.getLength(); j++) {
						Node mNode = mChildNodes.item(j);

						if (mNode.getNodeType() == Node.TEXT_NODE)
							continue;

						if (mNode.getNodeName().equalsIgnoreCase("XAConnectionFactory"))
							xacfs.addXAConnectionFactory(createXAConnectionFactory(mNode));
					}

					if (xacfs.getXAConnectionFactoryCount() > 0)
						namedObjects.setXAConnectionFactories(xacfs);
				}
			}
		} catch (Exception ex) {
			// Every failure during the load is reported under one code with the cause attached.
			// This covers parser setup, parsing, I/O and runtime exceptions raised inside the
			// create methods.
			throw new PelvibexException(NamingConfigurationManager.class, "ADMINISTERED_OBJECT_NULL",
					"NamingConfigurationManager.loadObjects.toBeFilled2", ex);
		}
	}

	/**
	 * This method creates TopicConnectionFactory object from a XML node.
	 * 
	 * @param tcfElement
	 *            the Node from which the <code>TopicConnectionFactory</code> is
	 *            created.
	 * @return the <code>TopicConnectionFactory</code> with the attributes set as
	 *         the child node values in the given <code>Node</code>.
	 */
	private TopicConnectionFactory createTopicConnectionFactory(Node tcfElement) {
		// Collects every child element other than Name and Description into this table, keyed by
		// the element name as written in the file. For example, an element SocketTimeout holding
		// 30 gives the entry SocketTimeout -> 30.
		Hashtable ht = new Hashtable();
		TopicConnectionFactory tcf = new TopicConnectionFactory();

		Node node = null;

		NodeList childNodes = tcfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			// Whitespace between elements is skipped. Comment nodes have no children, so they end
			// up in the empty-value branch below and are dropped there.
			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name")){
				// Name must contain text, because its first child is read without a null check. An
				// empty Name raises an exception that loadConfigurations reports as a load
				// failure.
				tcf.setName(node.getFirstChild().getNodeValue());
			}
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				// Description is optional in content: an empty element simply leaves the
				// description unset.
				Node node1 = node.getFirstChild();
				if (node1 != null)
					tcf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();
				// Empty elements are not stored. Only an empty ConnectURL is logged, as a warning
				// carrying the factory name, which is already known when Name comes first as the
				// DTD orders it.
				if (node.getFirstChild() == null) {
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(
								NamingConfigurationManager.class,
								"warn.NamingConfigurationManager.loadTCF.toBeFilled1",
								tcf.getName());
					}
				else {
					String value = node.getFirstChild().getNodeValue();

					// SecurityProtocol is stored under the JNDI key java.naming.security.protocol
					// instead of its element name. This match ignores case, while all other keys
					// keep the exact case used in the file.
					if(key.equalsIgnoreCase("SecurityProtocol")){
                        key = "java.naming.security.protocol";
                    }

					// Hashtable.put replaces any earlier value, so an element repeated within one
					// factory keeps only its last value.
					ht.put(key, value);
				}
			}
		}

		// The table is set even when no entries were collected, so a factory with only Name and
		// Description gets an empty table.
		tcf.setFactoryMetadataParams(ht);

		return tcf;
	}

	/**
	 * This method creates QueueConnectionFactory object from a XML node.
	 * 
	 * @param qcfElement
	 *            the Node from which the <code>QueueConnectionFactory</codex>
	 *            is created.
	 * @return the <code>QueueConnectionFactory</code> with the attributes set
	 *         as the child node values in the given <code>Node</code>.
	 */
	private QueueConnectionFactory createQueueConnectionFactory(Node qcfElement) {
		// Reads a queue factory by the same rules as createTopicConnectionFactory. Name is
		// required and Description optional. Other non-empty elements go into the table by element
		// name, SecurityProtocol is renamed to the JNDI key, and an empty ConnectURL is only
		// warned about.
		Hashtable ht = new Hashtable();
		QueueConnectionFactory qcf = new QueueConnectionFactory();

		Node node = null;

		NodeList childNodes = qcfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name"))
				qcf.setName(node.getFirstChild().getNodeValue());
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					qcf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();

				if (node.getFirstChild() == null) {
					// The warning uses its own message key so the log shows which factory type
					// lacked a ConnectURL.
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(NamingConfigurationManager.class, "warn.NamingConfigurationManager.loadQCF.toBeFilled2",
								qcf.getName());
				}
				else {
					String value = node.getFirstChild().getNodeValue();

					 if(key.equalsIgnoreCase("SecurityProtocol")){
					        key = "java.naming.security.protocol";
					    }

					ht.put(key, value);
				}
			}
		}
		qcf.setFactoryMetadataParams(ht);
		return qcf;
	}

	/**
	 * This method creates ConnectionFactory object from a XML node.
	 * 
	 * @param cfElement
	 *            the Node from which the <code>ConnectionFactory</codex>
	 *            is created.
	 * @return the <code>ConnectionFactory</code> with the attributes set
	 *         as the child node values in the given <code>Node</code>.
	 */
	private ConnectionFactory createConnectionFactory(Node cfElement) {
		// Builds a unified connection factory with the same element handling as the topic and
		// queue factory readers. Only the object type and the warning key differ.
		Hashtable ht = new Hashtable();
		ConnectionFactory cf = new ConnectionFactory();

		Node node = null;

		NodeList childNodes = cfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name"))
				cf.setName(node.getFirstChild().getNodeValue());
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					cf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();

				if (node.getFirstChild() == null) {
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(NamingConfigurationManager.class, "warn.NamingConfigurationManager.loadCF.toBeFilled3",
								cf.getName());
				}
				else {
					String value = node.getFirstChild().getNodeValue();

					// Matching SecurityProtocol ignores case, so securityprotocol is also stored
					// under the JNDI key.
					if(key.equalsIgnoreCase("SecurityProtocol")){
                        key = "java.naming.security.protocol";
                    }

					ht.put(key, value);
				}
			}
		}
		cf.setFactoryMetadataParams(ht);
		return cf;
	}

	/**
	 * This method creates AdminConnectionFactory object from a XML node.
	 * 
	 * @param acfElement
	 *            the Node from which the <code>AdminConnectionFactory</codex>
	 *            is created.
	 * @return the <code>AdminConnectionFactory</code> with the attributes set
	 *         as the child node values in the given <code>Node</code>.
	 */
	private AdminConnectionFactory createAdminConnectionFactory(Node acfElement) {
		// Same reading rules for admin factories. Each non-empty child element other than Name and
		// Description becomes one table entry.
		Hashtable ht = new Hashtable();
		AdminConnectionFactory acf = new AdminConnectionFactory();

		Node node = null;

		NodeList childNodes = acfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name")){
				acf.setName(node.getFirstChild().getNodeValue());
			}
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					acf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();

				// An empty element is dropped whatever its name. Only ConnectURL additionally
				// produces a warning.
				if (node.getFirstChild() == null) {
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(NamingConfigurationManager.class, "warn.NamingConfigurationManager.loadACF.toBeFilled4",
								acf.getName());
				}
				else {
					String value = node.getFirstChild().getNodeValue();

					if(key.equalsIgnoreCase("SecurityProtocol")){
                        key = "java.naming.security.protocol";
                    }

					ht.put(key, value);
				}
			}
		}
		acf.setFactoryMetadataParams(ht);
		return acf;
	}

	/**
	 * This method creates XATopicConnectionFactory object from a XML node.
	 * 
	 * @param xatcfElement
	 *            the Node from which the
	 *            <code>XATopicConnectionFactory</codex> is created.
	 * @return the <code>XATopicConnectionFactory</code> with the attributes set
	 *         as the child node values in the given <code>Node</code>.
	 */
	private XATopicConnectionFactory createXATopicConnectionFactory(Node xatcfElement) {
		// Same reading rules for XA topic factories, returning an XATopicConnectionFactory whose
		// table holds the remaining element values as text.
		Hashtable ht = new Hashtable();
		XATopicConnectionFactory xatcf = new XATopicConnectionFactory();

		Node node = null;

		NodeList childNodes = xatcfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name"))
				xatcf.setName(node.getFirstChild().getNodeValue());
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					xatcf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();

				if (node.getFirstChild() == null) {
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(NamingConfigurationManager.class, "warn.NamingConfigurationManager.loadXATCF.toBeFilled5",
								xatcf.getName());
				}
				else {
					String value = node.getFirstChild().getNodeValue();

					if(key.equalsIgnoreCase("SecurityProtocol")){
                        key = "java.naming.security.protocol";
                    }

					ht.put(key, value);
				}
			}
		}
		xatcf.setFactoryMetadataParams(ht);
		return xatcf;
	}

	/**
	 * This method creates XAQueueConnectionFactory object from a XML node.
	 * 
	 * @param xaqcfElement
	 *            the Node from which the
	 *            <code>XAQueueConnectionFactory</codex> is created.
	 * @return the <code>XAQueueConnectionFactory</code> with the attributes set
	 *         as the child node values in the given <code>Node</code>.
	 */
	private XAQueueConnectionFactory createXAQueueConnectionFactory(Node xaqcfElement) {
		// Same reading rules for XA queue factories. Values are kept as the raw text of each
		// element's first child, with no parsing or trimming.
		Hashtable ht = new Hashtable();
		XAQueueConnectionFactory xaqcf = new XAQueueConnectionFactory();

		Node node = null;

		NodeList childNodes = xaqcfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name"))
				xaqcf.setName(node.getFirstChild().getNodeValue());
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					xaqcf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();

				if (node.getFirstChild() == null) {
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(NamingConfigurationManager.class, "warn.NamingConfigurationManager.loadXAQCF.toBeFilled6",
								xaqcf.getName());
				}
				else {
					String value = node.getFirstChild().getNodeValue();
					if(key.equalsIgnoreCase("SecurityProtocol")){
                        key = "java.naming.security.protocol";
                    }

					ht.put(key, value);
				}
			}
		}
		xaqcf.setFactoryMetadataParams(ht);
		return xaqcf;
	}

	/**
	 * This method creates XAConnectionFactory object from a XML node.
	 * 
	 * @param xacfElement
	 *            the Node from which the <code>XAConnectionFactory</codex> is
	 *            created.
	 * @return the <code>XAConnectionFactory</code> with the attributes set as
	 *         the child node values in the given <code>Node</code>.
	 */
	private XAConnectionFactory createXAConnectionFactory(Node xacfElement) {
		// Same reading rules for unified XA factories, the last of the seven factory readers that
		// loadConfigurations dispatches to.
		Hashtable ht = new Hashtable();
		XAConnectionFactory xacf = new XAConnectionFactory();

		Node node = null;

		NodeList childNodes = xacfElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("Name")){
				xacf.setName(node.getFirstChild().getNodeValue());
			}
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					xacf.setDescription(node1.getNodeValue());
			} else {
				String key = node.getNodeName();

				if (node.getFirstChild() == null) {
					if(key.equalsIgnoreCase("ConnectURL"))
						logger.warn(NamingConfigurationManager.class, "warn.NamingConfigurationManager.loadXACF.toBeFilled7",
								xacf.getName());
				}
				else {
					String value = node.getFirstChild().getNodeValue();

					 if(key.equalsIgnoreCase("SecurityProtocol")){
					        key = "java.naming.security.protocol";
					    }

					ht.put(key, value);
				}
			}
		}
		xacf.setFactoryMetadataParams(ht);
		return xacf;
	}

	/**
	 * This method creates Topic object from a XML node.
	 * 
	 * @param tElement
	 *            the Node from which the <code>Topic</codex> is created.
	 * @return the <code>Topic</code> with the attributes set as the child node
	 *         values in the given <code>Node</code>.
	 */
	private Topic createTopic(Node tElement) {
		Topic topic = new Topic();

		// Get the boolean vlaue for IsTemporary

		NamedNodeMap namedNodeMap = tElement.getAttributes();
		Node node = null;
		// Attributes are read first. Boolean.valueOf ignores case, so TRUE or true gives true and
		// any other text gives false. When the attribute is absent the topic keeps whatever its
		// constructor set.
		node = namedNodeMap.getNamedItem("IsTemporary");
		if (node != null)
			topic.setTemporary((Boolean.valueOf(node.getNodeValue())).booleanValue());

		// Get value for storage type

		node = namedNodeMap.getNamedItem("StorageType");
		// StorageType is taken as the raw attribute text, for example RDBMS_BASED_DATABASE.
		if (node != null)
			topic.setStorageType(node.getNodeValue());
		// Collects Parameter children keyed by their Name attribute. The table is set on the topic
		// after the loop even when it is empty.
		Hashtable configParams = new Hashtable();
		node = null;

		NodeList childNodes = tElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			// As with the factories, Name must contain text, or reading its first child throws and
			// the load fails.
			if (node.getNodeName().equalsIgnoreCase("Name"))
				topic.setName(node.getFirstChild().getNodeValue());
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					topic.setDescription(node1.getNodeValue());
			} else if (node.getNodeName().equalsIgnoreCase("EncryptionInfo")) {
				// createEncryptionInfo returns null when the element has no EnableEncryption
				// attribute, and the topic then gets no encryption info.
				EncryptionInfo ei = createEncryptionInfo(node);
				if (ei != null)
					topic.setEncryptionInfo(ei);
			} else if (node.getNodeName().equalsIgnoreCase("CompressionInfo")) {
				// Likewise, a CompressionInfo element without EnableCompression is ignored.
				CompressionInfo ci = createCompressionInfo(node);
				if (ci != null)
					topic.setCompressionInfo(ci);
			} else if (node.getNodeName().equalsIgnoreCase("StorageURL")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					topic.setStorageURL(node1.getNodeValue());
			} else if (node.getNodeName().equalsIgnoreCase("Parameter")) {
				Node node1 = node.getFirstChild();
				if (node1 != null) {
					String strValue = node1.getNodeValue();
					// A Parameter with text needs its Name attribute, since getNamedItem would
					// otherwise return null and the load fails. An empty Parameter is skipped, and
					// a repeated Name keeps the last value.
					configParams.put(node.getAttributes().getNamedItem("Name").getNodeValue(), strValue);
				}
			}
		}
		topic.setParams(configParams);

		return topic;
	}

	/**
	 * This method creates Queue object from a XML node.
	 * 
	 * @param qElement
	 *            the Node from which the <code>Queue</codex> is created.
	 * @return the <code>Queue</code> with the attributes set as the child node
	 *         values in the given <code>Node</code>.
	 */
	private Queue createQueue(Node qElement) {
		// Reads the same attributes and the same Name, Description, EncryptionInfo,
		// CompressionInfo and StorageURL children as createTopic, using the same null rules.
		Queue queue = new Queue();

		// Get the boolean vlaue for IsTemporary

		NamedNodeMap namedNodeMap = qElement.getAttributes();
		Node node = null;
		node = namedNodeMap.getNamedItem("IsTemporary");
		if (node != null)
			queue.setTemporary((Boolean.valueOf(node.getNodeValue())).booleanValue());

		// Get value for storage type

		node = namedNodeMap.getNamedItem("StorageType");
		if (node != null)
			queue.setStorageType(node.getNodeValue());

		node = null;

		NodeList childNodes = qElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			// Name text is required here too; the other children are optional and skipped when
			// empty.
			if (node.getNodeName().equalsIgnoreCase("Name"))
				queue.setName(node.getFirstChild().getNodeValue());
			else if (node.getNodeName().equalsIgnoreCase("Description")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					queue.setDescription(node1.getNodeValue());
			} else if (node.getNodeName().equalsIgnoreCase("EncryptionInfo")) {
				EncryptionInfo ei = createEncryptionInfo(node);
				if (ei != null)
					queue.setEncryptionInfo(ei);
			} else if (node.getNodeName().equalsIgnoreCase("CompressionInfo")) {
				CompressionInfo ci = createCompressionInfo(node);
				if (ci != null)
					queue.setCompressionInfo(ci);
			} else if (node.getNodeName().equalsIgnoreCase("StorageURL")) {
				Node node1 = node.getFirstChild();
				if (node1 != null)
					queue.setStorageURL(node1.getNodeValue());
			}
		}
		return queue;
	}

	/**
	 * This method creates EncryptionInfo object from a XML node.
	 * 
	 * @param eElement
	 *            the Node from which the <code>EncryptionInfo</code> is
	 *            created.
	 * @return the <code>EncryptionInfo</code> with the attributes set as the
	 *         child node values in the given <code>Node</code>.
	 */
	private EncryptionInfo createEncryptionInfo(Node eElement) {
		EncryptionInfo ei = null;

		NamedNodeMap namedNodeMap = eElement.getAttributes();
		// The EnableEncryption attribute decides the result. When it is absent, null is returned
		// and no child is read. When it is present, its text sets the flag: true gives an enabled
		// info, while false gives a disabled one that still records algorithm and key.
		Node node = namedNodeMap.getNamedItem("EnableEncryption");
		if (node != null) {
			boolean b = (Boolean.valueOf(node.getNodeValue())).booleanValue();
			ei = new EncryptionInfo(b);
		}

		if (ei == null)
			return null;

		node = null;

		NodeList childNodes = eElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("EncryptionAlgo")) {
				Node algo = node.getFirstChild();
				// EncryptionAlgo and EncryptionKey must hold text. An empty one gives a null first
				// child and the load fails.
				ei.setAlgo(algo.getNodeValue());
			} else if (node.getNodeName().equalsIgnoreCase("EncryptionKey")) {
				Node key = node.getFirstChild();
				ei.setKey(key.getNodeValue());
			}
		}
		return ei;
	}

	/**
	 * This method creates CompressionInfo object from a XML node.
	 * 
	 * @param eElement
	 *            the Node from which the <code>CompressionInfo</code> is
	 *            created.
	 * @return the <code>CompressionInfo</code> with the attributes set as the
	 *         child node values in the given <code>Node</code>.
	 */
	private CompressionInfo createCompressionInfo(Node eElement) {
		CompressionInfo ci = null;

		NamedNodeMap namedNodeMap = eElement.getAttributes();
		// Same rule as for encryption: without an EnableCompression attribute, null is returned
		// and the children are not read.
		Node node = namedNodeMap.getNamedItem("EnableCompression");
		if (node != null) {
			boolean b = (Boolean.valueOf(node.getNodeValue())).booleanValue();
			ci = new CompressionInfo(b);
		}
		if (ci == null)
			return null;

		node = null;

		NodeList childNodes = eElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			node = childNodes.item(i);

			if (node.getNodeType() == Node.TEXT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase("CompressionLevel")) {
				// -1 is the fallback. Text that Integer.parseInt rejects, such as fast, is logged
				// at debug and stored as -1, whereas 6 is stored as 6. buildNamedObjects treats -1
				// as no level and then writes neither level nor strategy.
				int cl = -1;
				String value = node.getFirstChild().getNodeValue();
				try {
					cl = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					logger.debug(nfe);
				}
				ci.setCompressionLevel(cl);
			} else if (node.getNodeName().equalsIgnoreCase("CompressionStrategy")) {
				// Strategy uses the same -1 fallback as the level. Its element must still contain
				// text, or reading the first child throws.
				int cs = -1;
				String value = node.getFirstChild().getNodeValue();
				try {
					cs = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					logger.debug(nfe);
				}
				ci.setCompressionStrategy(cs);
			}
		}
		return ci;
	}

	/**
	 * Derives the main file path and makes the leftover files consistent before loading. If the
	 * main file exists, stale .old and .new files are deleted. If it does not, an .old backup left
	 * by an interrupted save is renamed back and any .new is deleted.
	 */
	private String resolveConfigFile() throws PelvibexException {

		// A relative path is resolved against the FMQ_DB_PATH system property, so
		// FMQ_DB_PATH=/data and path cfg give /data/cfg. An absolute path is used as is, and a
		// null path means FMQ_DB_PATH itself.
		String configPathStr = configuration.getPath();
		if (configPathStr != null) {
			if (!Util.isAbsolutePath(configPathStr)) {
				configPathStr = System.getProperty("FMQ_DB_PATH") + File.separator + configPathStr;
			}
		} else {
			configPathStr = System.getProperty("FMQ_DB_PATH");
		}

		String configFileName = configuration.getFilename();
		String fullConfigFilePath;
		if (configFileName == null) {
			fullConfigFilePath = configPathStr + File.separator + NamingConfigurationManager.DEFAULT_FILE_NAME;
		} else {
			fullConfigFilePath = "" + configPathStr + File.separator + configFileName;
		}

		File fullConfigFilePathFile = new File(fullConfigFilePath);
		// The main file being present means the last save either completed or failed before its
		// first rename. The backup and any .new file are therefore discarded.
		if (fullConfigFilePathFile.exists()) {
			File oldFile = new File(fullConfigFilePath + ".old");
			try {
				if (oldFile.exists()) // if admin.xml.old exists then delete it.
					oldFile.delete();
			} catch (SecurityException se) {
				logger.debug(se);
			}

			File newFile = new File(fullConfigFilePath + ".new");
			try {
				if (newFile.exists()) // if admin.xml.new exists then delete it.
					newFile.delete();
			} catch (SecurityException se) {
				logger.debug(se);
			}
		} else {
			String oldConfigFile = fullConfigFilePath + ".old";
			File oldFile = new File(oldConfigFile);

			// A missing main file with an .old present means a save stopped between its two
			// renames, and .old holds the previous content, so it is moved back. If that move
			// fails, start aborts with a parsing-error code that names the file.
			if (oldFile.exists() && (!oldFile.renameTo(fullConfigFilePathFile))) {

				throw new PelvibexException(NamingConfigurationManager.class,
						"NAMING_MANAGER_CONFIGURATION_FILE_PARSING_ERROR",
						"NamingConfigurationManager.initConfigFile.toBeFilled3", fullConfigFilePathFile.getName());
			}

			// The .new left by that save is discarded rather than installed, so the restored
			// previous content wins. If neither file existed, loadConfigurations later finds no
			// file and the tree stays empty.
			File newFile = new File(fullConfigFilePath + ".new");
			try {
				newFile.delete();
			} catch (SecurityException se) {
				logger.debug(se);
			}
		}
		// start stores this path in configFilePath. The file itself may still not exist.
		return fullConfigFilePath;
	}

	/** * Inner class defined for error handler */
	class MyHandler extends DefaultHandler {
		/**
		 * Only error is overridden. Rethrowing it makes DocumentBuilder.parse stop on recoverable
		 * errors, while warnings keep DefaultHandler's behaviour of being ignored and fatal errors
		 * are already thrown by DefaultHandler.
		 */
		@Override
		public void error(SAXParseException spe) throws SAXException {
			throw spe;
		}

	}

	// Static Attributes

	private static final String DEFAULT_FILE_NAME = "admin.xml"; /*
																 * Name of the
																 * default
																 * configuration
																 * file.
																 */

}
