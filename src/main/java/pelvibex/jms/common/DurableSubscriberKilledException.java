package pelvibex.jms.common;

/**
 * The server killed a durable subscription; carries the subscriber name and client id so that the
 * local subscriber can be closed.
 */
public class DurableSubscriberKilledException extends PelvibexException
{
    private String m_subscriberID;
    private String m_clientID;

    /**
     * key is formatted with exceptionId and message, as for PelvibexException.
     */
    public DurableSubscriberKilledException(Class src, String errorCode, String key, String exceptionId,
                                            String message, String durableSubscriberName, String clientId)
    {
        super(src, errorCode, key, exceptionId, message);
        m_subscriberID = durableSubscriberName;
        m_clientID = clientId;
    }

    public String getClientID()
    {
        return m_clientID;
    }

    public String getSubscriberID()
    {
        return m_subscriberID;
    }
}
