/*
 * Carries the state of a connection factory as an event and copies it to and from the properties
 * of a JMS Message. toMessage first lets JMSEvent write the shared type, time, source and sequence
 * properties, then adds the name, client ID, URLs and description when they are set, and the open
 * flag on every call. fromMessage reads them back in the same order, so a message built by
 * toMessage restores the same values. The edited, metaData, autoUpdateAllowed and xa fields live
 * only in memory and are not carried in a message.
 */
package pelvibex.jms.events;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Event that is posted when a ConnectionFactory is created or deleted
 *
 */
public class JMSConnectionFactoryEvent extends JMSEvent
{
    public static final String EVENT_TYPE_PREFIX = "cf";

    protected String connectionFactoryName;
    protected String connectionURL;
    protected String secondaryURL;
    protected String clientID;

    protected String description;

    /**
     * Stored under JMSX_event_open; the queue factory subclass reports Created in toString when
     * this is true and Destroyed when it is false.
     */
    protected boolean isOpen = false;
    /*
     * indicates whether the connection factory has been modified
     * after the connection factory has been looked up/created
     */
    private boolean edited = false;
    /**
     * Bare suffix given to the constructor, kept so getEventType can build the public name; for
     * example "topic" gives Pelvibex.mq.cf.topic, the name that JMSEvent.messageToEvent maps back
     * to a topic factory event.
     */
    private String type;
    private Object metaData;
    private boolean autoUpdateAllowed;
    private boolean xa;

    /**
     * type is the bare suffix. For "queue", JMSEvent receives "cf.queue" and stores "mq.cf.queue",
     * and getEventType returns "Pelvibex.mq.cf.queue".
     */
    public JMSConnectionFactoryEvent(String type, Object source, long timeStamp)
    {
        super("cf." + type, source, timeStamp);
        this.type = type;
    }

    public String getEventType()
    {
        return "Pelvibex.mq.cf." + type;
    }

    public String getConnectionFactoryName()
    {
        return connectionFactoryName;
    }

    public String getConnectURL()
    {
        return connectionURL;
    }
    
    public String getSecondaryURL()
    {
        return secondaryURL;
    }

    public String getClientID()
    {
        return clientID;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isOpen()
    {
        return isOpen;
    }

    public boolean isXA()
    {
        return xa;
    }

    public void setConnectionFactoryName(String connectionFactoryName)
    {
        this.connectionFactoryName = connectionFactoryName;
    }

    public void setConnectURL(String connectionURL)
    {
        this.connectionURL = connectionURL;
    }
    
    public void setSecondaryURL(String secondaryURL)
    {
        this.secondaryURL = secondaryURL;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setOpen(boolean isOpen)
    {
        this.isOpen = isOpen;
    }

    public void toMessage(Message msg) throws JMSException
    {
        super.toMessage(msg);
        // Null fields are skipped rather than written, so a receiver sees the property as absent
        // and fromMessage sets that field back to null.
        if (connectionFactoryName != null)
            msg.setStringProperty("JMSX_QCFName", connectionFactoryName);
        if (clientID != null)
            msg.setStringProperty("JMSX_ClientID", clientID);
        if (connectionURL != null)
            msg.setStringProperty("JMSX_CONNECT_URL", connectionURL);
        if (secondaryURL != null)
            msg.setStringProperty("JMSX_SECONDARY_URL", secondaryURL);
        if (description != null)
            msg.setStringProperty("JMSX_DESCRIPTION",description);
        // Written without a condition; on the reading side a missing property also counts as
        // false.
        msg.setBooleanProperty("JMSX_event_open", isOpen);
    }

    public void fromMessage(Message msg) throws JMSException
    {
        // The base class reads time, source and sequence number first. Each field below is then
        // overwritten, with null when its property is missing, so a reused instance keeps no value
        // from an earlier message.
        super.fromMessage(msg);

        if (msg.propertyExists("JMSX_QCFName"))
            connectionFactoryName = msg.getStringProperty("JMSX_QCFName");
        else
            connectionFactoryName = null;

        if (msg.propertyExists("JMSX_ClientID"))
            clientID = msg.getStringProperty("JMSX_ClientID");
        else
            clientID = null;

        if (msg.propertyExists("JMSX_CONNECT_URL"))
            connectionURL = msg.getStringProperty("JMSX_CONNECT_URL");
        else
            connectionURL = null;

        if (msg.propertyExists("JMSX_SECONDARY_URL"))
            secondaryURL = msg.getStringProperty("JMSX_SECONDARY_URL");
        else
            secondaryURL = null;
        
        if (msg.propertyExists("JMSX_DESCRIPTION"))
            description = msg.getStringProperty("JMSX_DESCRIPTION");
        else
            description = null;

        // The && stops before getBooleanProperty when the property is absent, so a message without
        // it yields false.
        isOpen = msg.propertyExists("JMSX_event_open") && msg.getBooleanProperty("JMSX_event_open");
    }

    public boolean isEdited() {
        return edited;
    }
     
    public void setEdited(boolean edited)
    {
        this.edited = edited;
    }

    public Object getMetaData() {
        return metaData;
    }

    public void setMetaData(Object metaData) {
        this.metaData = metaData;
    }

    public boolean isAutoUpdateAllowed() {
        return autoUpdateAllowed;
    }

    public void setAutoUpdateAllowed(boolean autoUpdateAllowed) {
        this.autoUpdateAllowed = autoUpdateAllowed;
    }

    public void setXA(boolean xa) {
        this.xa = xa;
    }
}
