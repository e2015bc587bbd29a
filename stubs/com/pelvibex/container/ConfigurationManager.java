// Stand-in for the JMX container host program (not in this project): the configuration manager it
// handed to the components (the product's own, pelvibex.jms.cfg.def.ConfigurationManagerImpl, is
// not in the project either). Its settings come from the host's deployment file.
package com.pelvibex.container;

import pelvibex.jms.cfgmgr.IConfigurationManager;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.config.IConfig;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * Keeps the settings of each deployed component by its ObjectName. loadDMI makes a new instance
 * of the named config class and fills it through its bean setters: setting "Path" goes to
 * setPath(String), and so on for String, int, long and boolean setters.
 */
public class ConfigurationManager implements IConfigurationManager
{
    // ObjectName -> Properties
    private Hashtable m_settings = new Hashtable();

    public ConfigurationManager()
    {
    }

    /**
     * Sets the settings of the component deployed under the name.
     */
    public void setSettings(ObjectName owner, Properties settings)
    {
        m_settings.put(owner, settings);
    }

    public IConfig loadDMI(String configClassName, ObjectName owner) throws PelvibexException
    {
        IConfig config;
        try
        {
            config = (IConfig) Class.forName(configClassName).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new PelvibexException(ConfigurationManager.class, "CONFIG_CLASS_NOT_LOADED", "CONFIG_CLASS_NOT_LOADED", configClassName, e);
        }
        Properties settings = (Properties) m_settings.get(owner);
        if (settings != null)
            applySettings(config, settings);
        return config;
    }

    public void deRegisterConfig(ObjectName name)
    {
        m_settings.remove(name);
    }

    /**
     * Calls the bean's set&lt;name&gt; method for each setting, with the value converted to the
     * setter's parameter type.
     *
     * @throws PelvibexException if the bean has no such setter or the value does not convert
     */
    public static void applySettings(Object bean, Properties settings) throws PelvibexException
    {
        for (Enumeration e = settings.propertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            String value = settings.getProperty(name);
            Method setter = findSetter(bean.getClass(), "set" + name);
            if (setter == null)
                throw new PelvibexException(ConfigurationManager.class, "UNKNOWN_SETTING", "UNKNOWN_SETTING", name, bean.getClass().getName());
            try
            {
                setter.invoke(bean, new Object[] { convert(value, setter.getParameterTypes()[0]) });
            }
            catch (Exception ex)
            {
                throw new PelvibexException(ConfigurationManager.class, "INVALID_SETTING", "INVALID_SETTING", name, value, ex);
            }
        }
    }

    private static Method findSetter(Class type, String methodName)
    {
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == 1)
                return methods[i];
        }
        return null;
    }

    private static Object convert(String value, Class type)
    {
        if (type == Integer.TYPE || type == Integer.class)
            return Integer.valueOf(value.trim());
        if (type == Long.TYPE || type == Long.class)
            return Long.valueOf(value.trim());
        if (type == Boolean.TYPE || type == Boolean.class)
            return Boolean.valueOf(value.trim());
        return value;
    }
}
