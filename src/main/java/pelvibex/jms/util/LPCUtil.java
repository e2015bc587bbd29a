/*
 * Finds the service managers for point-to-point, pub/sub, admin and naming, then calls their
 * factory methods by reflection, by method name. The queue, topic and naming getters first read a
 * manager from the caller's environment table and fall back to a JMX registry lookup, while the
 * admin getter uses the registry only. Queue, topic and admin getters return null when no manager
 * is found. Every getter wraps any failure, including a reflection or cast error, in
 * PelvibexException.
 */
package pelvibex.jms.util;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.util.JMXUtil;
import pelvibex.jms.services.admin.IAdminConnectionFactory;
import pelvibex.jms.services.nm.IInitialContext;
import pelvibex.jms.services.ptp.IQueueConnectionFactory;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class LPCUtil
{
    /**
     * A null environment raises NullPointerException on the get, which the catch turns into
     * ERR_GETTING_QCF_OBJECT.
     */
    public static IQueueConnectionFactory getQueueConnectionFactory(String factoryname, Hashtable environment)
            throws PelvibexException
    {
        try
        {
            Object ptpMgr = environment.get("EX_PTP_SERVICE_MANAGER");
            IQueueConnectionFactory factory = null;
            if (ptpMgr == null) ptpMgr = lookupFromComponentRegistry("PtPManager");
            // A manager that is not deployed is reported as null, not as an error.
            if (ptpMgr == null) return null;

            Class[] argsClass = { String.class };
            Object[] argsObject = { factoryname };
            // Resolves a public method taking one String; an exception thrown inside it arrives as
            // InvocationTargetException and is wrapped below.
            Method method = ptpMgr.getClass().getMethod("getQueueConnectionFactory", argsClass);
            factory = (IQueueConnectionFactory) method.invoke(ptpMgr, argsObject);
            return factory;
        } catch (Exception e)
        {
            throw new PelvibexException("ERR_GETTING_QCF_OBJECT ", e);
        }
    }

    public static IAdminConnectionFactory getAdminConnectionFactory(String factoryname, Hashtable environment)
            throws PelvibexException
    {
        try
        {
            Object adminMgr = null;
            Method method = null;
            if (adminMgr == null) adminMgr = lookupFromComponentRegistry("AdminService");
            if (adminMgr == null) return null;
            Class[] argsClass = { String.class };
            Object[] argsObject = { factoryname };
            method = adminMgr.getClass().getMethod("getAdminConnectionFactory", argsClass);
            return (IAdminConnectionFactory) method.invoke(adminMgr, argsObject);
        } catch (Exception e)
        {
            throw new PelvibexException("ERR_GETTING_ACF_OBJECT ", e);
        }
    }


    public static ITopicConnectionFactory getTopicConnectionFactory(String factoryname, Hashtable environment)
            throws PelvibexException
    {
        try
        {
            Object pubsubMgr = environment.get("EX_PUBSUB_SERVICE_MANAGER");
            // Unlike the name lookups, this matches an ObjectName pattern across all domains with
            // the key ServiceType=PubSubManager, leaving out MBeans whose names match type=config.
            if (pubsubMgr == null)
                pubsubMgr = lookupPubSubFromComponentRegistry("*:*,ServiceType=PubSubManager");
            if (pubsubMgr == null) return null;
            Class[] argsClass = { String.class };
            Object[] argsObject = { factoryname };
            Method method = pubsubMgr.getClass().getMethod("getTopicConnectionFactory", argsClass);
            return (ITopicConnectionFactory) method.invoke(pubsubMgr, argsObject);
        } catch (Exception e)
        {
            throw new PelvibexException("ERR_GETTING_TCF_OBJECT ", e);
        }
    }

    public static IInitialContext getInitialContext(Hashtable environment)
            throws PelvibexException
    {
        try
        {
            Object namingMgr = environment.get("EX_NAMING_MANAGER");
            Method method = null;
            if (namingMgr == null) namingMgr = lookupFromComponentRegistry("ExNamingManager");
            // This exception is raised inside the try, so the catch rewraps it and callers see
            // ERR_GETTING_INITIAL_CONTEXT_OBJECT with this as the cause.
            if (namingMgr == null)
                throw new PelvibexException("EX_NAMING_MANAGER_NOT_DEPLOYED");
            // Empty arrays select and call the no-argument getInitialContext.
            Class[] argsClass = new Class[0];
            Object[] argsObject = new Object[0];
            method = namingMgr.getClass().getMethod("getInitialContext", argsClass);
            return (IInitialContext) method.invoke(namingMgr, argsObject);
        } catch (Exception e)
        {
            throw new PelvibexException("ERR_GETTING_INITIAL_CONTEXT_OBJECT", e);
        }
    }


    /**
     * Uses the first MBean server found in this JVM and returns the first object JMXUtil reports
     * for the name, or null when there is no server or no match.
     */
    public static Object lookupFromComponentRegistry(String serviceName) throws PelvibexException
    {
        if (MBeanServerFactory.findMBeanServer(null).size() == 0) return null;

        MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
        if (mbeanServer == null) return null;

        Object[] services = JMXUtil.getObjectInstances(mbeanServer, serviceName);
        return (services.length == 0) ? null : services[0];
    }

    /**
     * A malformed pattern throws MalformedObjectNameException to the caller. When several MBeans
     * match, the loop keeps the last one the iterator yields, and a null or empty set gives null.
     */
    public static Object lookupPubSubFromComponentRegistry(String serviceName) throws Exception
    {
        Set mbeanSet = JMXUtil.queryMBeans(new ObjectName(serviceName), createNotConfigQuery());
        Iterator iter = null;
        Object result = null;
        if (mbeanSet != null)
        {
            iter = mbeanSet.iterator();
            while (iter.hasNext())
            {
                result = iter.next();
            }
        }
        return result;
    }

    /**
     * Builds a filter that rejects any MBean whose name matches the pattern *:*,type=config.
     */
    private static QueryExp createNotConfigQuery()
    {
        QueryExp query = null;
        try
        {
            query = Query.not(new ObjectName("*:*,type=config"));
        } catch (Exception e)
        {
        } //will not happen
        return query;
    }
}
