/*
 * Names and default values for the JMX engine's HTML adaptor switch and port, its connector queues
 * and its connector provider package.
 */
package pelvibex.jms.runtime.jmx;

public interface JMXConstants {
    public static final String HTML_ADAPTOR = "HtmlAdaptor";

    public static final String HTML_ADAPTOR_PORT = "HtmlAdaptorPort";

    /**
     * Port used when the HtmlAdaptorPort system property is absent.
     */
    public static final int HTML_ADAPTOR_PORT_DEF = 9093;

    public static final String CONNECT_QUEUE_NAME_DEF = "JMX_CONNECT_QUEUE";

    public static final String REQUEST_QUEUE_NAME_DEF = "JMX_SERVICE_QUEUE";

    public static final String NOTIFICATION_QUEUE_NAME_DEF = "JMX_SERVICE_QUEUE";

    public static final String JMX_CONNECTOR_PROVIDER_DEF = "pelvibex.jmx.connector.fmq";
       
}
