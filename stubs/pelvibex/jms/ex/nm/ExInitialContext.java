// Stand-in for the initial context of the MQ server ("the kernel", not in this project): the
// read-only naming view its clients look administered objects up in.
package pelvibex.jms.ex.nm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.nm.IInitialContext;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameClassPair;

/**
 * Looks names up in the naming manager. For in-VM clients a connection factory is handed out as a
 * copy with IsForLPC=true, so that the client's object factories fetch the server's own factory
 * through util.LPCUtil.
 */
public class ExInitialContext implements IInitialContext
{
    private INamingManager m_namingManager;
    private boolean m_forLPC;

    ExInitialContext(INamingManager namingManager, boolean forLPC)
    {
        m_namingManager = namingManager;
        m_forLPC = forLPC;
    }

    /**
     * @return the administered object bound under the name, or null
     */
    public Object lookup(String name) throws PelvibexException
    {
        Object obj = m_namingManager.lookup(name);
        if (m_forLPC && obj instanceof ConnectionFactoryMetaData)
        {
            ConnectionFactoryMetaData copy = (ConnectionFactoryMetaData) ((JMSMetaData) obj).clone();
            copy.setIsForLPC(true);
            return copy;
        }
        return obj;
    }

    /**
     * @return a NameClassPair for every bound object: its name and the class of the client object
     *         it becomes (as runtime.naming.PelvibexJNDIContextProxy lists them)
     */
    public Vector list() throws PelvibexException
    {
        Vector pairs = new Vector();
        for (Enumeration e = m_namingManager.elements(); e.hasMoreElements();)
        {
            JMSMetaData md = (JMSMetaData) e.nextElement();
            pairs.add(new NameClassPair(md.getName(), clientClassName(md.getType())));
        }
        return pairs;
    }

    private static String clientClassName(byte type)
    {
        switch (type)
        {
            case IPelvibexConstants.NAMED_TOPIC:
                return "pelvibex.jms.runtime.pubsub.PelvibexTopic";
            case IPelvibexConstants.NAMED_QUEUE:
                return "pelvibex.jms.runtime.ptp.PelvibexQueue";
            case IPelvibexConstants.NAMED_TOPIC_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory";
            case IPelvibexConstants.NAMED_QUEUE_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory";
            case IPelvibexConstants.NAMED_ADMIN_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.admin.MQAdminConnectionFactory";
            case IPelvibexConstants.NAMED_COMMON_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.common.PelvibexUnifiedConnectionFactory";
            case IPelvibexConstants.NAMED_XA_QUEUE_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory";
            case IPelvibexConstants.NAMED_XA_TOPIC_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory";
            case IPelvibexConstants.NAMED_XA_COMMON_CONNECTION_FACTORY:
                return "pelvibex.jms.runtime.common.PelvibexXAConnectionFactory";
            default:
                return null;
        }
    }
}
