package pelvibex.jms.runtime.jmx.def;

import pelvibex.jms.runtime.jmx.IJMXEngine;
import pelvibex.jms.runtime.jmx.JMXConstants;
import pelvibex.jmx.connector.fmq.jms.ServerProvider;
import pelvibex.jmx.connector.impl.jms.server.JMSServerConnection;
import pelvibex.management.FBean;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;

/**
 * connectorServer stays null until start runs; register, unregister and destroy called earlier
 * throw NullPointerException.
 */
public class JMXEngine implements IJMXEngine {
    public JMXConnectorServer connectorServer;

    public JMXEngine() {
    }

    public void start(Connection connection) throws Exception {
        start(connection, null, null, null);
    }

    /**
     * Starts the JMX Engine
     * @param connection The connection between the connector server and client
     */
    public void start(Connection connection,
                      String connectQueue/*The queue dest name used for connection creation between connector client & server*/,
                      String requestQueue/*The queue dest name that connector client uses for mbeanserver method request calls*/,
                      String notificationQueue /*The queue dest name that connector server uses for sending notifications*/) throws Exception {
        // Failures while creating the server propagate unchanged; only failures of
        // connectorServer.start are wrapped in RuntimeException.
        createConnectorServer(connection, connectQueue, requestQueue, notificationQueue);
        try {
            connectorServer.start();
        } catch (Exception e) {
            throw new RuntimeException("Exception while starting the JMX Engine", e);
        }
    }

    public void registerMBean(Object instance, String objectName) throws Exception {
        registerMBean(instance, new ObjectName(objectName));
    }

    public void registerMBean(Object instance, ObjectName objectName) throws Exception {
        // The MBeanServer holds the FBean wrapper, not the instance passed in.
        FBean fbean = new FBean(instance);
        // A bean of that name (the log handler of a closed connection) is replaced, as a pending
        // one is before the engine starts.
        if (connectorServer.getMBeanServer().isRegistered(objectName))
            connectorServer.getMBeanServer().unregisterMBean(objectName);
        connectorServer.getMBeanServer().registerMBean(fbean, objectName);
    }

    public void unRegisterMBean(ObjectName objectName) throws Exception {
        connectorServer.getMBeanServer().unregisterMBean(objectName);
    }

    public void unRegisterMBean(String objectName) throws Exception {
        unRegisterMBean(new ObjectName(objectName));
    }

    public void destroy() throws Exception {
        connectorServer.stop();
    }

    private void createConnectorServer(Connection connection, String connectQueue, String requestQueue, String notificationQueue) throws Exception {
        // A new server on each call; newMBeanServer keeps no reference in the factory, so
        // findMBeanServer will not return it.
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        // The adaptor is registered before the connector server exists, on the same MBeanServer
        // the connector later exposes.
        startHtmlAdaptorIfEnabled(mbs);
        Map paramsMap = buildConnectorParams(connection, connectQueue, requestQueue, notificationQueue);
        connectorServer = new ServerProvider().newJMXConnectorServer(paramsMap, mbs);
    }

    private Map buildConnectorParams(Connection connection, String connectQueue, String requestQueue, String notificationQueue) {
        Map params = new HashMap();
        //Set the jms connection for the mandatory entry jmx.remote.message.connection.server
        JMSServerConnection serverConnection = new JMSServerConnection();
        serverConnection.setConnection(connection);
        params.put("jmx.remote.message.connection.server", serverConnection);
        //Set the provider package that is used for jmx connector -  jmx connector url is obtained from this package
        putIfNotNull(params, "jmx.remote.protocol.provider.pkgs", JMXConstants.JMX_CONNECTOR_PROVIDER_DEF,
                JMXConstants.JMX_CONNECTOR_PROVIDER_DEF);

        // Null queue names fall back to the JMXConstants defaults, so these three keys are always
        // present.
        putIfNotNull(params, "JMX_CONNECT_QUEUE_CONST", connectQueue, JMXConstants.CONNECT_QUEUE_NAME_DEF);
        putIfNotNull(params, "JMX_REQUEST_QUEUE_CONST", requestQueue, JMXConstants.REQUEST_QUEUE_NAME_DEF);
        putIfNotNull(params, "JMX_NOTIFICATION_QUEUE_CONST", notificationQueue, JMXConstants.NOTIFICATION_QUEUE_NAME_DEF);
        //Set JMX_CONNECTOR_SERVER_ID
        putIfNotNull(params, "JMX_CONNECTOR_SERVER_ID", System.getProperty("JMX_CONNECTOR_SERVER_ID"), null);

        return params;
    }


    /**
     * Stores val, or valIfNull when val is null; if both are null the key is left out rather than
     * mapped to null.
     */
    private void putIfNotNull(Map map, Object key, Object val, Object valIfNull) {
        Object obj = val != null ? val : valIfNull;
        if (obj == null)
            return;
        map.put(key, obj);
    }

    private void startHtmlAdaptorIfEnabled(MBeanServer mbs) throws Exception {
        // True only when the system property HtmlAdaptor equals "true", ignoring case; a missing
        // or non-numeric HtmlAdaptorPort gives 9093.
        boolean start = Boolean.getBoolean(JMXConstants.HTML_ADAPTOR);
        if (!start)
            return;
        int port = Integer.getInteger(JMXConstants.HTML_ADAPTOR_PORT, JMXConstants.HTML_ADAPTOR_PORT_DEF);
        HtmlAdaptorHelper.startHtmlAdaptor(mbs, port);
    }
}
