// Stand-in for the settings of the MQ server's message snooper (the server is not in this
// project).
package pelvibex.jms.snooper.def.config;

import pelvibex.jms.config.Config;

/**
 * Settings of SnooperManagerImpl: QueueDestination and TopicDestination, where copies of the
 * snooped messages go; ConfigFile, the file the snooper's state is saved in and read back from.
 */
public class SnooperConfig extends Config
{
    private String m_queueDestination = "SYSTEM_MESSAGESNOOPER_QUEUE";
    private String m_topicDestination = "SYSTEM_MESSAGESNOOPER_TOPIC";
    private String m_configFile = "snooper.properties";

    public String getQueueDestination()
    {
        return m_queueDestination;
    }

    public void setQueueDestination(String queueDestination)
    {
        m_queueDestination = queueDestination;
    }

    public String getTopicDestination()
    {
        return m_topicDestination;
    }

    public void setTopicDestination(String topicDestination)
    {
        m_topicDestination = topicDestination;
    }

    public String getConfigFile()
    {
        return m_configFile;
    }

    public void setConfigFile(String configFile)
    {
        m_configFile = configFile;
    }
}
