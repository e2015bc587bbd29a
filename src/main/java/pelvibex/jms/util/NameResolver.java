package pelvibex.jms.util;

import pelvibex.jms.common.PelvibexException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds the JMX ObjectNames of queue store beans. The domains are set by the queue services from
 * their own ObjectName: PQGMS_DOMAIN by the persistent stores, NPQGMS_DOMAIN by the
 * non-persistent one.
 */
public class NameResolver
{
    public static String PQGMS_DOMAIN = null;
    public static String NPQGMS_DOMAIN = null;

    private NameResolver()
    {
    }

    /**
     * Name of a persistent queue's runtime bean: PQGMS_DOMAIN:type=GMSQueue,name="queueName".
     */
    public static ObjectName createPGMSQueueObjectName(String queueName) throws PelvibexException
    {
        return create(PQGMS_DOMAIN, "GMSQueue", queueName);
    }

    /**
     * Name of a non-persistent queue's runtime bean: NPQGMS_DOMAIN:type=GMSQueue,name="queueName".
     */
    public static ObjectName createNPGMSQueueObjectName(String queueName) throws PelvibexException
    {
        return create(NPQGMS_DOMAIN, "GMSQueue", queueName);
    }

    /**
     * Name a queue's configuration is registered under: domain:type=ExQueue,name="queueName",
     * in PQGMS_DOMAIN, or NPQGMS_DOMAIN when only that one is set.
     */
    public static ObjectName createExQueueObjectName(String queueName) throws PelvibexException
    {
        String domain = (PQGMS_DOMAIN != null) ? PQGMS_DOMAIN : NPQGMS_DOMAIN;
        return create(domain, "ExQueue", queueName);
    }

    private static ObjectName create(String domain, String type, String queueName) throws PelvibexException
    {
        try
        {
            return new ObjectName(domain + ":type=" + type + ",name=" + ObjectName.quote(queueName));
        }
        catch (MalformedObjectNameException e)
        {
            throw new PelvibexException("INVALID_OBJECT_NAME", "Cannot build the ObjectName of queue " + queueName + ": " + e.getMessage());
        }
    }
}
