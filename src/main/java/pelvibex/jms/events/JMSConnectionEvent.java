package pelvibex.jms.events;

import pelvibex.jms.util.IPelvibexList;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Describes the structure of a connection event. Connection event classes
 * like admin connection, topic/queue connection extend this class
 */
public class JMSConnectionEvent extends JMSEvent
{
    public static final String EVENT_TYPE_PREFIX = "connection";

	protected String connectionFactoryName = null;
	protected String clientID = null;
    protected String userName = null;

    /**
     * listOfSessions, clientAddress and creationTime are not written by toMessage or read by
     * fromMessage, so they are lost when the event travels as a message.
     */
    protected IPelvibexList listOfSessions;

	private InetAddress clientAddress;
	/**
	 * Separate from the createTime given to JMSEvent, and 0 until set.
	 */
	private long creationTime;


    
    /**
     * Constructs the basic connection event. Extending classes must call this
     * constructor
     * @param eventType basic event type
     * @param source source in which the event was created
     * @param createTime indicates the time of creation
     */
    protected JMSConnectionEvent(String eventType,Object source, long createTime)
    {
        // The full type passed to JMSEvent is "connection." plus the subclass prefix, e.g.
        // "connection.admin" for JMSAdminConnectionEvent.
        super(EVENT_TYPE_PREFIX +"."+  eventType,source,createTime);
    }
    
     /**
      * JMSAdminConnectionEvent overrides this with its own type string.
      */
     public String getEventType()
    {
	    return "Pelvibex.mq.connection";
    }

    /**
     * returns the list of sessions of the connection
     *
     * @return list of sessions of the connection
     */
    public IPelvibexList getListOfSessions()
    {
        return listOfSessions;
    }

    /**
     * returns the User Name associated with the connection
     *
     * @return User Name associated with the connection
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * returns the client ID that must be set before using the session
     * created using this connection
     *
     * @return clientID supplied at the time of connection creation
     */
    public String getClientID()
    {
        return clientID;
    }

    /**
     * returns the name of the connectionFactory used to create the connection
     *
     * @return connection factory name
     */
    public String getConnectionFactoryName()
    {
        return connectionFactoryName;
    }
    
    public void setUserName(String value)
    {
	    this.userName = value;
    }
    
    public void setListOfSessions(IPelvibexList value)
    {
	    this.listOfSessions = value;
    }

    /**
     * Method to set Client Id  during Event Creation
     */
    public void setClientID(String clientID)
    {
      this.clientID = clientID;
    }

    /**
     * Method to set Connection Factory Name  during Event Creation
     */
    public void setConnectionFactoryName(String connectionFactoryName)
    {
     this.connectionFactoryName = connectionFactoryName;
    }

	 /**
	   * translates the event onto a message object
	   *
	   * @param message the message to which the event should be translated
	   * @throws JMSException if some problem occurs while setting the message
	   * parameters
	   */
	 public void toMessage(Message message) throws JMSException
	 {
		// Null fields are left out, so no property is set for them.
		super.toMessage(message);
		if(userName != null)
		   message.setStringProperty(EventConstants.JMSX_USER_NAME, userName);
		if(clientID != null)
		   message.setStringProperty(EventConstants.JMSX_CLIENT_ID, clientID);
		if(connectionFactoryName != null)
			message.setStringProperty(EventConstants.JMSX_CF_NAME, connectionFactoryName);
	 }

	 /**
	   * constructs the event object from the message.
	   *
	   * @param message the message from which the information regarding the event
	   * should be taken
	   * @throws JMSException if some problem occurs while fetching details from
	   * the message supplied
	   */
	 public void fromMessage(Message message) throws JMSException
	 {
		// Each absent property resets its field to null, so a reused object keeps no earlier
		// values.
		super.fromMessage(message);
		if(message.propertyExists(EventConstants.JMSX_USER_NAME))
		   userName = message.getStringProperty(EventConstants.JMSX_USER_NAME);
		else
		   userName = null;

		if(message.propertyExists(EventConstants.JMSX_CLIENT_ID))
		   clientID = message.getStringProperty(EventConstants.JMSX_CLIENT_ID);
		else
		   clientID = null;

		if(message.propertyExists(EventConstants.JMSX_CF_NAME))
		   connectionFactoryName = message.getStringProperty(EventConstants.JMSX_CF_NAME);
		else
		   connectionFactoryName = null;
	 }
    
    /**
     * Returns a string representation of the object
     *
     */
    public String toString()
    {
	    // Unset fields print as "null".
	    return "Connection Event [User="+userName+", ConnectionFactory="+
                connectionFactoryName+", clientID="+clientID+"]";
    }

	public InetAddress getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
}
