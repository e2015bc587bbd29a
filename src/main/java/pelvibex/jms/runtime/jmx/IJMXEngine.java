package pelvibex.jms.runtime.jmx;

import javax.jms.Connection;
import javax.management.ObjectName;

/**
 * Lifecycle of a JMX engine: start comes first, register and unregister act on the started server,
 * and destroy stops it.
 */
public interface IJMXEngine {
    /**
     * Starts with the default connect, request and notification queue names.
     */
    void start(Connection connection) throws Exception;
    void start(Connection connection/*For connector server to connector client communication*/,

               String connectQueue/*The queue dest name that connector client uses for requesting a connection*/,

               String requestQueue/*The queue dest name that connector client uses for MBeanServer method requests*/,

               String notificationQueue /*The queue dest name that connector server uses for sending notifications*/) throws Exception;

    void registerMBean(Object mbean, ObjectName objectName) throws Exception;

    void registerMBean(Object mbean, String objectName) throws Exception;

    void unRegisterMBean(ObjectName objectName) throws Exception;

    void unRegisterMBean(String objectName) throws Exception;

    void destroy() throws Exception;
}
