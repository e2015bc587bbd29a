/*
 * A dynamic MBean base that finds its attributes and operations by reflection over the subclass's
 * public methods on every call. Each call rescans getClass().getMethods(), so nothing is cached.
 * preRegister binds this object under its name through JMXUtil. postRegister undoes that binding
 * if registration failed, and postDeregister undoes it after removal. The two fields hold the
 * server and name of that binding between registration and unbind.
 */
package pelvibex.jms.jmx;

import pelvibex.jms.jmx.util.JMXUtil;
import pelvibex.management.FBean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;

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
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * A managed object that hands out the live object it fronts (its resource). It is a dynamic MBean
 * over its own public methods: getX/isX and setX are attribute X, every other public method is an
 * operation. When registered with an MBean server it binds itself under its name (see
 * JMXUtil.getObject), and unbinds when deregistered.
 */
public abstract class RuntimeMBean implements DynamicMBean, MBeanRegistration
{
    /**
     * Non-null only when this bean made the binding, so unbind never removes a binding owned by
     * another bean with the same name.
     */
    private MBeanServer m_registeredServer;
    private ObjectName m_registeredName;

    public RuntimeMBean()
    {
    }

    /**
     * @return the object this bean fronts
     */
    public abstract Object getResource();

    /* MBeanRegistration */

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        // The name is recorded even when it is taken, but m_registeredServer then stays null and
        // unbind does nothing.
        m_registeredName = name;
        // the name is taken, so registration will fail: leave the existing binding alone
        if (name != null && server.isRegistered(name))
            return name;
        m_registeredServer = server;
        // Binding happens before the server completes registration; postRegister removes it again
        // if the server then refuses the bean.
        JMXUtil.bindObject(server, name, this);
        return name;
    }

    public void postRegister(Boolean registrationDone)
    {
        // A refused registration whose name was already taken reaches unbind with a null server,
        // so the other bean's binding survives.
        if (!registrationDone.booleanValue())
            unbind();
    }

    public void preDeregister() throws Exception
    {
    }

    public void postDeregister()
    {
        unbind();
    }

    private void unbind()
    {
        // Clearing both fields below makes a second unbind a no-op.
        if (m_registeredServer != null)
            JMXUtil.unbindObject(m_registeredServer, m_registeredName);
        m_registeredServer = null;
        m_registeredName = null;
    }

    /* DynamicMBean */

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // The first managed method whose getter name yields the attribute wins; getMethods returns
        // methods in no fixed order.
        Method getter = findGetter(attribute);
        if (getter == null)
            throw new AttributeNotFoundException(attribute);
        return call(getter, null);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // The setter is chosen by the value's type. With setCount(int) and setCount(String) and
        // the value Integer 5, the String setter is rejected because the value is not a String,
        // while the int setter is accepted because any non-null value passes a primitive
        // parameter.
        Method setter = findSetter(attribute.getName(), attribute.getValue());
        if (setter == null)
            throw new AttributeNotFoundException(attribute.getName());
        call(setter, new Object[] { attribute.getValue() });
    }

    /** The attributes that could be read; the others are left out. */
    public AttributeList getAttributes(String[] attributes)
    {
        return FBean.readAttributes(this, attributes);
    }

    /** The attributes that could be set; the others are left out. */
    public AttributeList setAttributes(AttributeList attributes)
    {
        return FBean.writeAttributes(this, attributes);
    }

    /**
     * Calls the public method of the given name whose parameter type names equal the signature;
     * with a null signature the first method of that name and parameter count is taken.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            // The isManaged filter keeps callers from invoking getAttribute, invoke or the
            // registration callbacks as operations.
            if (isManaged(m) && FBean.isOperation(m, actionName, params, signature))
                return call(m, params);
        }
        throw new ReflectionException(new NoSuchMethodException(actionName), actionName);
    }

    public MBeanInfo getMBeanInfo()
    {
        // Keyed by attribute name, so among overloaded setters of one attribute the last one in
        // getMethods order replaces the earlier ones.
        Hashtable getters = new Hashtable();
        Hashtable setters = new Hashtable();
        ArrayList operations = new ArrayList();
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            if (!isManaged(m))
                continue;
            // Getters are checked before setters, and a method matching neither becomes an
            // operation, e.g. isReady() returning Boolean or a two-argument setX.
            String attr = getterAttribute(m);
            if (attr != null)
            {
                getters.put(attr, m);
                continue;
            }
            attr = setterAttribute(m);
            if (attr != null)
            {
                setters.put(attr, m);
                continue;
            }
            operations.add(new MBeanOperationInfo(m.getName(), m));
        }

        ArrayList attributes = new ArrayList();
        // The union of getter and setter names, so a setter-only attribute is listed as
        // write-only.
        Hashtable names = new Hashtable(getters);
        names.putAll(setters);
        for (java.util.Enumeration e = names.keys(); e.hasMoreElements();)
        {
            String attr = (String) e.nextElement();
            Method getter = (Method) getters.get(attr);
            Method setter = (Method) setters.get(attr);
            // The getter's return type decides; a write-only attribute takes its setter's
            // parameter type.
            String type = (getter != null) ? getter.getReturnType().getName() : setter.getParameterTypes()[0].getName();
            // With getSize() returning long and setSize(int), Size is published as a read-only
            // long and setSize appears as an operation.
            if (getter != null && setter != null && !type.equals(setter.getParameterTypes()[0].getName()))
            {
                // getter and setter disagree: expose the setter as an operation only
                operations.add(new MBeanOperationInfo(setter.getName(), setter));
                setter = null;
            }
            // The is flag is set only when the getter is an isX method.
            attributes.add(new MBeanAttributeInfo(attr, type, attr, getter != null, setter != null,
                    getter != null && getter.getName().startsWith("is")));
        }

        // The class name serves as both class and description, and no constructors or
        // notifications are advertised.
        return new MBeanInfo(getClass().getName(), getClass().getName(),
                (MBeanAttributeInfo[]) attributes.toArray(new MBeanAttributeInfo[attributes.size()]),
                new MBeanConstructorInfo[0],
                (MBeanOperationInfo[]) operations.toArray(new MBeanOperationInfo[operations.size()]),
                new MBeanNotificationInfo[0]);
    }

    /* reflection helpers */

    /** Public instance methods of the subclasses; the DynamicMBean and MBeanRegistration plumbing is left out. */
    private static boolean isManaged(Method m)
    {
        Class owner = m.getDeclaringClass();
        // getResource is still managed, because the subclass's implementation is declared by the
        // subclass; it shows up as attribute Resource.
        if (Modifier.isStatic(m.getModifiers()) || owner == Object.class || owner == RuntimeMBean.class)
            return false;
        return !declares(DynamicMBean.class, m) && !declares(MBeanRegistration.class, m);
    }

    private static boolean declares(Class type, Method m)
    {
        try
        {
            // Matches on name and exact parameter types, so an overload with other parameter types
            // stays managed.
            type.getMethod(m.getName(), m.getParameterTypes());
            return true;
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }

    private static String getterAttribute(Method m)
    {
        if (m.getParameterTypes().length != 0 || m.getReturnType() == Void.TYPE)
            return null;
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3)
            return name.substring(3);
        // Only a primitive boolean return makes isX a getter.
        if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == Boolean.TYPE)
            return name.substring(2);
        return null;
    }

    private static String setterAttribute(Method m)
    {
        String name = m.getName();
        // A setter needs exactly one parameter and a void return.
        if (m.getParameterTypes().length == 1 && m.getReturnType() == Void.TYPE && name.startsWith("set") && name.length() > 3)
            return name.substring(3);
        return null;
    }

    private Method findGetter(String attribute)
    {
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (isManaged(methods[i]) && attribute.equals(getterAttribute(methods[i])))
                return methods[i];
        }
        return null;
    }

    private Method findSetter(String attribute, Object value)
    {
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (!isManaged(methods[i]) || !attribute.equals(setterAttribute(methods[i])))
                continue;
            Class type = methods[i].getParameterTypes()[0];
            // A null value can only go to a reference parameter; a non-null value needs a
            // primitive parameter or an instance of the parameter's type.
            if (value == null ? !type.isPrimitive() : (type.isPrimitive() || type.isInstance(value)))
                return methods[i];
        }
        return null;
    }

    private Object call(Method m, Object[] args) throws MBeanException, ReflectionException
    {
        return FBean.invokeMethod(this, m, args, m.getName());
    }
}
