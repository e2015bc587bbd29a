package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;

import javax.jms.JMSException;

public interface IPelvibexQueueConnectionFactory
{
    /** Creates a PelvibexQueueConnection with the default security characteristics
     * with a secure "ticket" from the session server.
     * @exception javax.jms.JMSException FMQ error if there is a connection failure.
     */
    IPelvibexQueueConnection _createQueueConnection(String userName, String password)
        throws JMSException;
    
    void setConnectionFactoryMetaData(QueueConnectionFactoryMetaData cfmd);

    void setName(String s);

    void setDescription(String s);

    /**
     * The connect URL and the backup URLs are each passed as a single String. The setters throw
     * PelvibexException when they refuse a value.
     */
    void setConnectURL(String s) throws PelvibexException;

    void setBackupConnectURLs(String s) throws PelvibexException;

    void setConnectionClientID(String  clientID) throws PelvibexException;

    /**
     * This overload adds an identity argument. The two-argument form above behaves as its own
     * comment describes.
     */
    IPelvibexQueueConnection  _createQueueConnection(String userName,String password,String identity) throws JMSException ;
}
