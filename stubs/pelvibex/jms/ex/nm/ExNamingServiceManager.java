// Stand-in for the naming service manager of the MQ server ("the kernel", not in this project),
// named by DefaultServerConfiguration.NAMING_SERVICE_MANAGER: it gives clients (util.LPCUtil in-VM,
// the client listener remotely) a read-only view of the administered objects of the deployed
// naming manager, and binds the default ones on first start.
package pelvibex.jms.ex.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.nm.config.ExNamingServiceConfig;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.services.nm.IInitialContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=ExNamingManager, after the naming manager it depends on
 * (NamingManager: a bean whose resource is an INamingManager). On start, when the naming manager
 * holds nothing yet, it binds the administered objects of the settings file (AdminObjectsFile):
 * one "NAME=metadata class" a line, e.g. QUEUE1=pelvibex.jms.md.QueueMetaData, each in its plainest
 * form (a new instance with only its name set).
 */
public class ExNamingServiceManager extends ComponentMBean
{
    private INamingManager m_namingManager;
    private ExNamingServiceConfig m_config;

    public ExNamingServiceManager()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void setNamingManager(ObjectName name)
    {
        m_namingManager = (INamingManager) ((RuntimeMBean) getObject(name)).getResource();
    }

    public void createService() throws PelvibexException
    {
        m_config = (ExNamingServiceConfig) m_configurationManager.loadDMI(ExNamingServiceConfig.class.getName(), m_objectName);
    }

    public void startService() throws PelvibexException
    {
        if (!m_namingManager.elements().hasMoreElements())
            bindAdminObjects(m_namingManager, m_config.getAdminObjectsFile(), false);
    }

    /**
     * Binds the administered objects of the file (or of the class path resource of that name): one
     * "NAME=metadata class" a line, each a new instance with only its name set.
     *
     * @param skipBound true to leave the names bound already as they are
     */
    public static void bindAdminObjects(INamingManager namingManager, String file, boolean skipBound) throws PelvibexException
    {
        Properties objects = new Properties();
        try
        {
            InputStream in = new File(file).isFile() ? new FileInputStream(file)
                    : ExNamingServiceManager.class.getClassLoader().getResourceAsStream(file);
            if (in == null)
                throw new IOException(file);
            try
            {
                objects.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException(ExNamingServiceManager.class, "ADMIN_OBJECTS_NOT_READ", "Admin_objects_not_read_", file, e);
        }
        for (Enumeration names = objects.propertyNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            if (skipBound && namingManager.lookup(name) != null)
                continue;
            String className = objects.getProperty(name).trim();
            JMSMetaData md;
            try
            {
                md = (JMSMetaData) Class.forName(className).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new PelvibexException(ExNamingServiceManager.class, "INVALID_ADMINISTERED_OBJECT", "Invalid_metadata_class_", className, e);
            }
            md.setName(name);
            namingManager.bind(name, md);
        }
    }

    /**
     * The in-VM view (what util.LPCUtil calls): connection factories come back marked for LPC.
     */
    public IInitialContext getInitialContext()
    {
        return getInitialContext(true);
    }

    /**
     * @param forLPC true for in-VM clients, false for the client listener
     */
    public IInitialContext getInitialContext(boolean forLPC)
    {
        return new ExInitialContext(m_namingManager, forLPC);
    }
}
