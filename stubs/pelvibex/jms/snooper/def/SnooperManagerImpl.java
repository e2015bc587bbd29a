// Stand-in for the message snooper of the MQ server (not in this project), named by
// DefaultServerConfiguration.SNOOPER_MANAGER: which destinations are snooped (their messages copied
// to the snooper destinations) and whether snooping runs; it is the snooper admin service
// (ISnooperAdminService).
package pelvibex.jms.snooper.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.ExSettingsFile;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.services.admin.ISnooperAdminService;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.snooper.def.config.SnooperConfig;
import pelvibex.jms.util.LPCUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=SnooperManager. Destination names are kept upper-cased. A
 * destination is snooped while the snooper is started and the destination is registered (or all
 * are, or the default status of its kind is on). The destination types are those of the admin
 * client: 1 queues, 0 topics.
 */
public class SnooperManagerImpl extends ComponentMBean implements ISnooperAdminService
{
    private SnooperConfig m_config;
    private boolean m_started = false;
    private boolean m_all = false;
    private boolean m_queuesByDefault = false;
    private boolean m_topicsByDefault = false;
    private Vector m_destinations = new Vector();

    public SnooperManagerImpl()
    {
    }

    public Object getResource()
    {
        return this;
    }

    /**
     * Reads the state saved in ConfigFile, if there is one.
     */
    public void createService() throws PelvibexException
    {
        m_config = (SnooperConfig) m_configurationManager.loadDMI(SnooperConfig.class.getName(), m_objectName);
        File file = new File(m_config.getConfigFile());
        if (!file.isFile())
            return;
        Properties state = ExSettingsFile.load(file, false, SnooperManagerImpl.class, "SNOOPER_CONFIGURATION_NOT_READ");
        m_started = Boolean.valueOf(state.getProperty("Started")).booleanValue();
        m_all = Boolean.valueOf(state.getProperty("All")).booleanValue();
        m_queuesByDefault = Boolean.valueOf(state.getProperty("QueuesByDefault")).booleanValue();
        m_topicsByDefault = Boolean.valueOf(state.getProperty("TopicsByDefault")).booleanValue();
        for (StringTokenizer st = new StringTokenizer(state.getProperty("Destinations", ""), ","); st.hasMoreTokens();)
            m_destinations.addElement(st.nextToken());
    }

    public synchronized void startSnooperForAll()
    {
        m_started = true;
    }

    public synchronized void stopSnooperForAll()
    {
        m_started = false;
    }

    public synchronized void registerMessageSnooperForAll()
    {
        m_all = true;
    }

    /**
     * Also forgets the destinations registered one by one.
     */
    public synchronized void unregisterMessageSnooperForAll()
    {
        m_all = false;
        m_destinations.removeAllElements();
    }

    public synchronized void registerMessageSnooperForDestination(String destinationName)
    {
        String name = destinationName.toUpperCase();
        if (!m_destinations.contains(name))
            m_destinations.addElement(name);
    }

    public synchronized void unregisterMessageSnooperForDestination(String destinationName)
    {
        m_destinations.removeElement(destinationName.toUpperCase());
    }

    public synchronized void saveSnooperConfigurations() throws PelvibexException
    {
        Properties state = new Properties();
        state.setProperty("Started", String.valueOf(m_started));
        state.setProperty("All", String.valueOf(m_all));
        state.setProperty("QueuesByDefault", String.valueOf(m_queuesByDefault));
        state.setProperty("TopicsByDefault", String.valueOf(m_topicsByDefault));
        StringBuffer destinations = new StringBuffer();
        for (int i = 0; i < m_destinations.size(); i++)
            destinations.append(i == 0 ? "" : ",").append(m_destinations.elementAt(i));
        state.setProperty("Destinations", destinations.toString());
        ExSettingsFile.save(state, new File(m_config.getConfigFile()), false, "State of the message snooper",
                SnooperManagerImpl.class, "SNOOPER_CONFIGURATION_NOT_SAVED");
    }

    public synchronized Enumeration getRegisteredSnooperDestinations()
    {
        return ((Vector) m_destinations.clone()).elements();
    }

    public synchronized boolean isDestinationRegistered(String destinationName)
    {
        return m_all || m_destinations.contains(destinationName.toUpperCase());
    }

    public synchronized boolean isSnooperStarted()
    {
        return m_started;
    }

    public synchronized boolean getDefaultSnooperStatusOnDestinations(byte destinationType)
    {
        return destinationType == 1 ? m_queuesByDefault : m_topicsByDefault;
    }

    public synchronized void setDefaultSnooperStatusOnDestinations(byte destinationType, boolean toSet)
    {
        if (destinationType == 1)
            m_queuesByDefault = toSet;
        else
            m_topicsByDefault = toSet;
    }

    public String getSnooperDestinationForQueues()
    {
        return m_config.getQueueDestination();
    }

    public String getSnooperDestinationForTopics()
    {
        return m_config.getTopicDestination();
    }

    /**
     * For the services that store messages: whether a copy of a message for this destination goes
     * to the snooper destination of its kind.
     */
    public synchronized boolean isSnooped(String destinationName, boolean topic)
    {
        return m_started && (isDestinationRegistered(destinationName) || (topic ? m_topicsByDefault : m_queuesByDefault));
    }

    /**
     * For the services that store messages: a copy of the message for the snooper destination of
     * its kind, named by its queue or topic name, when the deployed snooper (found as
     * util.LPCUtil finds the server's managers) snoops the destination; else null. A snooper
     * destination is not snooped itself.
     */
    public static ICommonMessage snoopedCopy(String destinationName, boolean topic, ICommonMessage message) throws PelvibexException
    {
        Object found = LPCUtil.lookupFromComponentRegistry("SnooperManager");
        if (!(found instanceof SnooperManagerImpl))
            return null;
        SnooperManagerImpl snooper = (SnooperManagerImpl) found;
        String snooperDestination = topic ? snooper.getSnooperDestinationForTopics() : snooper.getSnooperDestinationForQueues();
        if (snooperDestination.equalsIgnoreCase(destinationName) || !snooper.isSnooped(destinationName, topic))
            return null;
        try
        {
            ICommonMessage copy = (ICommonMessage) message.clone();
            if (topic)
                copy.setTopicName(snooperDestination);
            else
                copy.setQueueName(snooperDestination);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new PelvibexException(e);
        }
    }
}
