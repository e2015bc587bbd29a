package pelvibex.jms.jmx.util;

import pelvibex.jms.common.PelvibexException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Static JMX helpers. Keeps, per MBean server, the Java objects bound under ObjectNames, so that
 * components can reach each other's objects (an MBean server itself only hands out names and
 * ObjectInstances). RuntimeMBeans bind themselves when registered; plain objects (a cache, a
 * timer service) are bound by the host with bindObject.
 */
public class JMXUtil
{
    // MBeanServer -> Hashtable(ObjectName -> Object)
    private static Hashtable s_objects = new Hashtable();

    /**
     * Binds a Java object under a name of the given server, replacing an earlier binding.
     */
    public static void bindObject(MBeanServer server, ObjectName name, Object obj)
    {
        synchronized (s_objects)
        {
            Hashtable table = (Hashtable) s_objects.get(server);
            if (table == null)
            {
                table = new Hashtable();
                s_objects.put(server, table);
            }
            table.put(name, obj);
        }
    }

    /**
     * Removes the binding of the name; an unbound name is ignored.
     */
    public static void unbindObject(MBeanServer server, ObjectName name)
    {
        synchronized (s_objects)
        {
            Hashtable table = (Hashtable) s_objects.get(server);
            if (table == null)
                return;
            table.remove(name);
            if (table.isEmpty())
                s_objects.remove(server);
        }
    }

    /**
     * @return the Java object bound under the name, or null
     */
    public static Object getObject(MBeanServer server, ObjectName name)
    {
        synchronized (s_objects)
        {
            Hashtable table = (Hashtable) s_objects.get(server);
            return (table == null) ? null : table.get(name);
        }
    }

    /**
     * Finds the objects registered with the key ServiceType=serviceName.
     *
     * @return the bound Java objects (not ObjectInstances), possibly none
     */
    public static Object[] getObjectInstances(MBeanServer server, String serviceName) throws PelvibexException
    {
        ObjectName pattern;
        try
        {
            pattern = new ObjectName("*:ServiceType=" + serviceName + ",*");
        }
        catch (MalformedObjectNameException e)
        {
            throw new PelvibexException(JMXUtil.class, "INVALID_SERVICE_NAME", serviceName, e);
        }
        return toObjects(server, server.queryNames(pattern, null)).toArray();
    }

    /**
     * Queries the first MBean server of this JVM.
     *
     * @return the bound Java objects whose names match, or null when there is no MBean server
     */
    public static Set queryMBeans(ObjectName pattern, QueryExp query)
    {
        ArrayList servers = MBeanServerFactory.findMBeanServer(null);
        if (servers.size() == 0)
            return null;
        MBeanServer server = (MBeanServer) servers.get(0);
        return new HashSet(toObjects(server, server.queryNames(pattern, query)));
    }

    private static ArrayList toObjects(MBeanServer server, Set names)
    {
        ArrayList objects = new ArrayList();
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            Object obj = getObject(server, (ObjectName) iter.next());
            if (obj != null)
                objects.add(obj);
        }
        return objects;
    }
}
