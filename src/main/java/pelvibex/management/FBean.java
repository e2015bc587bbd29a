package pelvibex.management;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

/**
 * Makes an MBean of any object, following the standard MBean naming rules over the object's
 * public methods: getX()/isX() and setX(v) are the attribute X, every other public instance
 * method is an operation.
 */
public class FBean implements DynamicMBean
{
    private final Object m_instance;
    /** Attribute name to getter / setter Method. */
    private final Hashtable m_getters = new Hashtable();
    private final Hashtable m_setters = new Hashtable();
    private final Vector m_operations = new Vector();
    private final MBeanInfo m_info;

    public FBean(Object instance)
    {
        m_instance = instance;

        Method[] methods = instance.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic())
                continue;
            // A public method of a non-public class can only be called once made accessible.
            m.trySetAccessible();
            String name = m.getName();
            Class[] params = m.getParameterTypes();
            Class type = m.getReturnType();
            if (name.length() > 3 && name.startsWith("get") && params.length == 0 && type != void.class)
                m_getters.put(name.substring(3), m);
            else if (name.length() > 2 && name.startsWith("is") && params.length == 0 && type == boolean.class)
                m_getters.put(name.substring(2), m);
            else if (name.length() > 3 && name.startsWith("set") && params.length == 1 && type == void.class)
                m_setters.put(name.substring(3), m);
            else
                m_operations.addElement(m);
        }

        // A setter whose type differs from the getter's is an operation of its own.
        for (Iterator it = m_setters.keySet().iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            Method setter = (Method) m_setters.get(name);
            Method getter = (Method) m_getters.get(name);
            if (getter != null && getter.getReturnType() != setter.getParameterTypes()[0])
            {
                m_operations.addElement(setter);
                it.remove();
            }
        }

        Vector attributes = new Vector();
        for (Enumeration e = m_getters.keys(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            Method getter = (Method) m_getters.get(name);
            attributes.addElement(new MBeanAttributeInfo(name, getter.getReturnType().getName(), name,
                    true, m_setters.containsKey(name), getter.getName().startsWith("is")));
        }
        for (Enumeration e = m_setters.keys(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            if (!m_getters.containsKey(name))
            {
                Method setter = (Method) m_setters.get(name);
                attributes.addElement(new MBeanAttributeInfo(name, setter.getParameterTypes()[0].getName(), name,
                        false, true, false));
            }
        }
        MBeanOperationInfo[] operations = new MBeanOperationInfo[m_operations.size()];
        for (int i = 0; i < operations.length; i++)
        {
            Method m = (Method) m_operations.elementAt(i);
            operations[i] = new MBeanOperationInfo(m.getName(), m);
        }

        m_info = new MBeanInfo(instance.getClass().getName(), "MBean for " + instance.getClass().getName(),
                (MBeanAttributeInfo[]) attributes.toArray(new MBeanAttributeInfo[attributes.size()]),
                new MBeanConstructorInfo[0], operations, new MBeanNotificationInfo[0]);
    }

    public MBeanInfo getMBeanInfo()
    {
        return m_info;
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        Method getter = (Method) m_getters.get(attribute);
        if (getter == null)
            throw new AttributeNotFoundException(attribute);
        return call(getter, new Object[0]);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        Method setter = (Method) m_setters.get(attribute.getName());
        if (setter == null)
            throw new AttributeNotFoundException(attribute.getName());
        call(setter, new Object[] {attribute.getValue()});
    }

    /** The attributes that could be read; the others are left out. */
    public AttributeList getAttributes(String[] attributes)
    {
        return readAttributes(this, attributes);
    }

    /** The attributes that could be set; the others are left out. */
    public AttributeList setAttributes(AttributeList attributes)
    {
        return writeAttributes(this, attributes);
    }

    /** Calls the operation with that name and signature (class names); a null signature matches any of that arity. */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        if (params == null)
            params = new Object[0];
        for (Enumeration e = m_operations.elements(); e.hasMoreElements();)
        {
            Method m = (Method) e.nextElement();
            if (isOperation(m, actionName, params, signature))
                return call(m, params);
        }
        throw new ReflectionException(new NoSuchMethodException(actionName), "No operation " + actionName);
    }

    private Object call(Method method, Object[] args) throws MBeanException, ReflectionException
    {
        return invokeMethod(m_instance, method, args, null);
    }

    /* helpers shared with the other reflective DynamicMBean, pelvibex.jms.jmx.RuntimeMBean */

    /**
     * The attributes of bean that could be read; the others are left out, as the DynamicMBean
     * contract says.
     */
    public static AttributeList readAttributes(DynamicMBean bean, String[] attributes)
    {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++)
        {
            try
            {
                list.add(new Attribute(attributes[i], bean.getAttribute(attributes[i])));
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    /**
     * Sets the attributes on bean; the result holds those that could be set.
     */
    public static AttributeList writeAttributes(DynamicMBean bean, AttributeList attributes)
    {
        AttributeList list = new AttributeList();
        for (Iterator it = attributes.iterator(); it.hasNext();)
        {
            Attribute attribute = (Attribute) it.next();
            try
            {
                bean.setAttribute(attribute);
                list.add(attribute);
            }
            catch (Exception e)
            {
            }
        }
        return list;
    }

    /**
     * True if method is named actionName and takes as many parameters as params holds (null for
     * none); a non-null signature must also give the class names of those parameters.
     */
    public static boolean isOperation(Method method, String actionName, Object[] params, String[] signature)
    {
        int count = (params == null) ? 0 : params.length;
        Class[] types = method.getParameterTypes();
        if (!method.getName().equals(actionName) || types.length != count)
            return false;
        boolean match = true;
        if (signature != null)
        {
            match = signature.length == count;
            for (int i = 0; match && i < count; i++)
                match = types[i].getName().equals(signature[i]);
        }
        return match;
    }

    /**
     * Calls method on target. An exception thrown by the method comes out as MBeanException, an
     * Error as RuntimeErrorException; a failure to call it as ReflectionException with the given
     * message (may be null).
     */
    public static Object invokeMethod(Object target, Method method, Object[] args, String message)
            throws MBeanException, ReflectionException
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getTargetException();
            if (cause instanceof Error)
                throw new RuntimeErrorException((Error) cause);
            throw new MBeanException((Exception) cause);
        }
        catch (Exception e)
        {
            throw new ReflectionException(e, message);
        }
    }
}
