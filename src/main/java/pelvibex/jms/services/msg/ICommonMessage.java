package pelvibex.jms.services.msg;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.util.IMeasureableResource;
import pelvibex.jms.services.ISerializable;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * All messages that the JMS server handles must implement this interface
 * Only the JMS server needs to know about the implementation of this interface,
 * the client side messages do not need to know about this. When a serverside message
 * wants to send a message to the client, it converts itself to the relevant client side message.
 */

public interface ICommonMessage extends java.lang.Cloneable, ISerializable, IMessageNode, IMeasureableResource{

    //topic specific
    public Object getTopicPublisher();
    public void setTopicPublisher(Object p);
    public String getTopicName();
    public void setTopicName(String name);

    public long getTimeToLive();

    public boolean isImportant();

    public void setImportance(boolean isImportant);
    /**
     * Set the JMS message timestamp to the JMS compliant time
     */
    public void _setJMSTimestamp(long l);
    public long _getJMSTimestamp();
    public boolean getEnableMessageID() throws PelvibexException;
    public void setEnableMessageID(boolean enable) throws PelvibexException;
    public boolean getEnableMessageTimestamp() throws PelvibexException;
    public void setEnableMessageTimestamp(boolean enable) throws PelvibexException;

    public void setBaseMessageID(String messageID);
    public String getBaseMessageID();

    public void setType(int type);
    public int getType();

    //queue specific
    // -------------------
    public Object getQueueSender();
    public void setQueueSender(Object p);
    public String getQueueName();
    public void setQueueName(String name);

    // Hierarchical Topic specific
    public void setHierarchicalTopicName(String topicName);
    public String getHierarchicalTopicName();
    // -------------------

    public void setMessageType(int t);


    /**
     * Most of the messages will need to delegate the functionality of setData to the setData(byte[]) method of this interface.
     * For example, a TextMessage can call setData from its setText.
     * @param array
     */
    public void setData(byte[] array);

    /**
     * Returns the messagetype as prescribed in the JMS specification. such as TextMessage or BytesMessage
     * @return
     */
    public int getMessageType();

    /**
     * Sets the header of the message as per information in the bytearray
     * @param array
     */
    public void setHeader(byte[] array) throws IOException;

    /**
     * Returns the PelvibexMessage that must be sent to the Presentation
     */
    public ICommonMessage getPelvibexMessage() throws PelvibexException;

    public boolean isMessagePersistent();

    /**
     * Used by spooler to ignore discardable messages
     * @return true, if the message is discardable; false otherwise
     */
    public boolean isDiscardable();
    public void beginSelection() throws PelvibexException;
    public void endSelection();
    //-----------------
    // Topic-Specific
    //-----------------
    public void setConnectionID(long conID);
    public void setConnectionToken(int token);
    public void setHierarchical();
    public void setHierarchicalName();
    //flag to indicate if the string props encoded with a similar encoder
    //would yield the same bytes
    public void setEncoding(String strEncoding);
    //flag to indicate if large size strings are supported
    public void setLargeUTFSupported(boolean blargeUTFSupported);

    /**
     * @return <code>true</code> if the message is a large message; <code>false</code> otherwise
     */
    public boolean isLargeMessage();

    /**
     * Clones the ICommonMessage
     * @return Object
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException;

    /**
     * This method returns if the message is an instance of PelvibexMessage
     * @return true if it is a PelvibexMessage, else false
     */
    public boolean isPelvibexMessage();
    public int getNumberOfProperties() throws IOException;
    public byte getPropertyType(String propName);
    public String getEncoding();
    public boolean isCompressionDone();
    public byte[] getMessageBody() throws IOException;
    public boolean getJMSRedelivered();
    public int getPriority();
    public long getJMSExpiration();
    public String _getJMSMessageID() throws PelvibexException;
    public String _getJMSReplyTo() throws PelvibexException;
    public String getJMSType() throws JMSException;
    public String _getJMSCorrelationID();
    public int getDeliveryMode();
    //Used for clustering
    public byte[] toByteArray() throws PelvibexException;
    public void fromByteArray(byte[] bytearray) throws PelvibexException;
    public void setJMSRedelivered(boolean b);
    public void setPriority(int priority);
    public long getGMSIndex();
    public void setGMSIndex(long l);
    public long getOldGMSIndex();
    public void setOldGMSIndex(long l);

    public boolean selectorMatches(MessageSelector sel);
    public void setJMSExpiration(long l);
    public void setTimeToLive(long l);
    public long getConnectionID();

    public int getConnectionToken();
    public int getMessageCounter();
    public void _setJMSMessageID(String s) throws PelvibexException;

    /**
     * This method returns a boolean denoting if a message has <code>expired</code> or not
     * @return true if the message has expired, else false
     */
    public boolean hasExpired();

    public void setExpired(boolean b);

    public byte _getMessageStatus();
    public void _setMessageStatus(byte status);

    /**
     * This method returns the destination name for the message. For queue messages, the name of the queue is returned whereas for topic messages,
     * name of the hierarchical topic is returned
     * @return
     */
    public String getDestinationName();
    public boolean getStoreWhenDead();
    public boolean getNotifyWhenDead();

    public int getActualSize();

    public void setJMSX_ClientID(String name) throws PelvibexException;

    public String getJMSX_ClientID() throws PelvibexException;

    public void setClientID(String id) throws PelvibexException;

    public String getClientID() throws PelvibexException;

    public int getSize();

    /**
     * Returns the JMS message contained represented by this server side message
     * This method will usually be used to return the message to the client
     */
    public Message getJMSMessage() throws PelvibexException;

    public void setConsumerID(int consumerID);
    public int getConsumerID();
}
