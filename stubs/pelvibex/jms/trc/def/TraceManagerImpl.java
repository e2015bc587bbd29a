// Stand-in for the trace manager of the MQ server (not in this project), named by
// DefaultServerConfiguration.TRACE_MANAGER: the trace levels of the server's components, which the
// trace admin service (ITraceAdminService) reads and sets.
package pelvibex.jms.trc.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExSettingsFile;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.services.admin.ITraceAdminService;
import pelvibex.jms.trc.def.config.TraceConfig;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=TraceManager. A component is a log category of the server;
 * its trace level (0 to 15, 0 = no tracing) sets the level of that java.util.logging logger:
 * 1-5 FINE, 6-10 FINER, 11-15 FINEST, 0 the level it inherits. The levels saved in ConfigFile are
 * read back when the service is created.
 */
public class TraceManagerImpl extends ComponentMBean implements ITraceAdminService
{
    private TraceConfig m_config;
    /** component -> Integer level, for the components of the settings */
    private Hashtable m_levels = new Hashtable();
    /** component -> Logger (held, so the level set stays with the logger) */
    private Hashtable m_loggers = new Hashtable();

    public TraceManagerImpl()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void createService() throws PelvibexException
    {
        m_config = (TraceConfig) m_configurationManager.loadDMI(TraceConfig.class.getName(), m_objectName);
        for (StringTokenizer st = new StringTokenizer(m_config.getComponents(), ","); st.hasMoreTokens();)
        {
            String component = st.nextToken().trim();
            m_levels.put(component, new Integer(0));
            m_loggers.put(component, Logger.getLogger(component));
        }
        File file = new File(m_config.getConfigFile());
        if (file.isFile())
        {
            Properties saved = ExSettingsFile.load(file, false, TraceManagerImpl.class, "TRACE_CONFIGURATION_NOT_READ");
            for (Enumeration e = saved.propertyNames(); e.hasMoreElements();)
            {
                String component = (String) e.nextElement();
                if (m_levels.containsKey(component))
                    m_levels.put(component, new Integer(saved.getProperty(component).trim()));
            }
        }
    }

    /**
     * Sets the levels of the components that are traced.
     */
    public void startService()
    {
        for (Enumeration e = m_levels.keys(); e.hasMoreElements();)
        {
            String component = (String) e.nextElement();
            int level = ((Integer) m_levels.get(component)).intValue();
            if (level != 0)
                apply(component, level);
        }
    }

    /**
     * Gives the loggers of the traced components back their inherited levels.
     */
    public void stopService()
    {
        for (Enumeration e = m_levels.keys(); e.hasMoreElements();)
        {
            String component = (String) e.nextElement();
            if (((Integer) m_levels.get(component)).intValue() != 0)
                apply(component, 0);
        }
    }

    /**
     * @param level 0 to 15; any other number is taken as 0
     */
    public synchronized void trace(String component, int level) throws PelvibexException
    {
        checkComponent(component);
        if (level < 0 || level > 15)
            level = 0;
        m_levels.put(component, new Integer(level));
        apply(component, level);
    }

    public synchronized void trace(int level) throws PelvibexException
    {
        for (Enumeration e = m_levels.keys(); e.hasMoreElements();)
            trace((String) e.nextElement(), level);
    }

    public Hashtable getAllTraceComponents()
    {
        return (Hashtable) m_levels.clone();
    }

    public int getLevelForComponent(String component) throws PelvibexException
    {
        checkComponent(component);
        return ((Integer) m_levels.get(component)).intValue();
    }

    public synchronized void saveTraceConfigurations() throws PelvibexException
    {
        Properties levels = new Properties();
        for (Enumeration e = m_levels.keys(); e.hasMoreElements();)
        {
            String component = (String) e.nextElement();
            levels.setProperty(component, String.valueOf(m_levels.get(component)));
        }
        ExSettingsFile.save(levels, new File(m_config.getConfigFile()), false, "Trace levels of the server's components",
                TraceManagerImpl.class, "TRACE_CONFIGURATION_NOT_SAVED");
    }

    private void checkComponent(String component) throws PelvibexException
    {
        if (!m_levels.containsKey(component))
            throw new PelvibexException(TraceManagerImpl.class, "INVALID_TRACE_COMPONENT", "Unknown_trace_component_", component);
    }

    private void apply(String component, int level)
    {
        Level logLevel = null;
        if (level >= 11)
            logLevel = Level.FINEST;
        else if (level >= 6)
            logLevel = Level.FINER;
        else if (level >= 1)
            logLevel = Level.FINE;
        ((Logger) m_loggers.get(component)).setLevel(logLevel);
    }
}
