package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.InvalidArgumentException;
import pelvibex.jms.common.ResourceClosedException;
import pelvibex.jms.lm.PelvibexLMErrorCodes;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.lm.ILMTransferThread;
import pelvibex.jms.lm.LMState;
import pelvibex.jms.lm.LMStatusListener;
import pelvibex.jms.lm.LMTransferStatus;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.IPelvibexConstants;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.BasicClassTypes;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IConsumerHelper;
import pelvibex.jms.services.msg.MessageHeader;
import pelvibex.jms.services.msg.PelvibexMessageConstants;
import pelvibex.jms.services.msg.compression.ICompressionManager;
import pelvibex.jms.services.ptp.IQueueSender;
import pelvibex.jms.services.pubsub.ITopicPublisher;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.PelvibexRecoverable;
import pelvibex.jms.util.IntMap;
import pelvibex.jms.util.RecyclableBufferedObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
 * PelvibexMessage
 * This is the Pelvibex implementation of Message as defined by the API. It holds the message
 * header and the message properties and knows how to read and write them from and to streams.
 * Basically it's an extended JMS Message that is used internally by Pelvibex
 */

public class PelvibexMessage extends MessageHeader
        implements Message, PelvibexRecoverable, ILMRecoverable,
                   Serializable, ICommonMessage,
                   ServicesErrorCodes, PelvibexLMErrorCodes
{

    // internal state
    private static boolean dontSetReadOnly =
            Boolean.getBoolean("DontSetReadOnly");


    // declarations for message body
    protected byte[] data = null;

    // flag indicating whether the message is writable
    protected boolean writeable;

    // flag for the known fact of whether compression was done or not
    protected boolean isCompressionDone = false;

    // flag used by message object caching mechanism
    protected transient  int  totalBufferSize = 0;

    //Flag to chk if the Message is created smwhr else
    protected boolean isMessageCreated = true;

    // information about the incoming message
    protected transient int version = -1;

    //private buffer to encode incoming message
    protected transient ICompressionManager compressor = null;

    //status for decryption
    protected boolean decryptionDone = false;

    // attributes related to message type
    protected transient String strJMSType = "Message";

    private String baseMessageID = null;

    protected transient boolean isRolledBack = false;


    // holds unique id of consumer to which this message is intended
    // to be delivered across multiple failovers
    private int consumerID;

    // transport specific details
    private float compressionRatio = 0.0f;

    // large message specific details
    private transient LMStatusListener lmStatusListener = null;
    private transient int statusUpdateFrequency = 1;

    // request for recover
    private boolean recoverRequested = false;

    // internal fields initialized on demand
    private boolean lmStateInitialized = false;
    private transient LMState lmState;
    private transient ILMSession lmSession;
    private transient LMTransferStatus lmTransferStatus;
    private transient IntMap lmTransfers;

    // hold the properties
    private Hashtable properties = null;

    // for connection related info
    private byte[] connectionData = null; // received over the wire, needs to be loaded
    private byte[] timestampBytes = null; // received over the wire but not loaded

    // consumer that received this message
    private IConsumerHelper consumer;

    // specifies the JMSDestination and ReplyTo objects
    private Destination jmsDestination, jmsReplyTo;
    private transient boolean cspExpired = false;

    // indicates if lazy property was initialized when we got the message from wire
    private boolean propertiesCreated = false;
    // indicates if connection info loaded from byte[]
    private boolean connectionInfoLoaded = false;
    // indicates if timestamp loaded from byte[]
    private boolean timestampLoaded  = false;
    // indicate global message aquired status
    private byte messageStatusByte = 0;
    // indicates whether the message is marked expired
    private boolean expired;

    // cached destination objects so that as the message is published to the
    // destination, we need not create the destination object by parsing the
    // string name; they are set at the consumers while sending the message
    private ITopicPublisher topicPublisher;
    private String topicName;
    private boolean important=true;

    // cached destination objects
    private String queueName;
    private IQueueSender queueSender;


    /**
     * Create a new PelvibexMessage object
     */
    public PelvibexMessage(boolean m_blargeUTFSupported)
    {
        super();
        writeable=true;
        this.m_blargeUTFSupported=m_blargeUTFSupported;
    }

    public PelvibexMessage(int messageType,boolean m_blargeUTFSupported)
    {
        super();
        writeable=true;
        m_messageType = (byte) messageType ;
        this.m_blargeUTFSupported=m_blargeUTFSupported;
    }


    /**
     * Constructor for receiving message received over the network
     */
    public PelvibexMessage(int detectedMsgType, byte[] data, int version) throws PelvibexException
    {
        this(detectedMsgType, data, version, "UTF-8", true);
    }

   /**
     * Constructor for receiving message received over the network
     */
    public PelvibexMessage(int detectedMsgType, byte[] data, int version, String encodingFormat, boolean m_blargeUTFSupported) throws PelvibexException
    {
        super();

        if (data == null)
            throw new PelvibexException("InValid Message");

        writeable = true;
        if(encodingFormat != null)
            m_strEncodingFormat=encodingFormat;
        this.m_blargeUTFSupported=m_blargeUTFSupported;
        this.version =  version;
        initialize(detectedMsgType, data, version);
    }

    /**
     * Constructor for cloning
     */
    public PelvibexMessage(PelvibexMessage message)throws CloneNotSupportedException
    {
        super();
        m_blargeUTFSupported=message.m_blargeUTFSupported;
        writeable = true;
        m_messageType = message.m_messageType;
        consumer = message.consumer;

        m_strAlgo=message.m_strAlgo;
        m_strKey=message.m_strKey;
        isMessageCreated=true;
        decryptionDone = message.decryptionDone;

        // copy the header and properties
        copyHeaderFrom(message);
        initProperties();
        Hashtable table = null;
        table = cloneTable(message.properties);
        if (table != null)
            this.properties = table;
        topicPublisher = (ITopicPublisher) message.getTopicPublisher();
        topicName = message.getTopicName();
        queueSender = (IQueueSender) message.getQueueSender();
        queueName = message.getQueueName();

        try {
            message.populateData();
        }
        catch(PelvibexException e) {
            throw new CloneNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexMessage.class,"PelvibexMessage.UnableToCloneMessage"));
        }
    }


    /**
     * Read a message from stream
     *
     * @param input  Input stream
     */
    public static PelvibexMessage readMessage(DataInput input, int version,boolean m_blargeUTFSupported) throws PelvibexException
    {
        PelvibexMessage msg = null;
        byte messageType;

        try {
            int messageStatus = input.readInt();
            if (version < 3771) {
                messageStatus = messageStatus & ~0x200;
                messageStatus = messageStatus & 0xfbffffff; // unsetting the
                // Segregated message status;
            }
            if (getStatus(messageStatus, SET_MESSAGE_TYPE))
                messageType = input.readByte();
            else
                messageType = PelvibexMessageConstants.Message;

            switch (messageType) {
                case PelvibexMessageConstants.BytesMessage:
                    msg = new PelvibexBytesMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.MapMessage:
                    msg = new PelvibexMapMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.TextMessage:
                    msg = new PelvibexTextMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.ObjectMessage:
                    msg = new PelvibexObjectMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.StreamMessage:
                    msg = new PelvibexStreamMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.XMLMessage:
                    msg = new PelvibexXMLMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.Message:
                    msg = new PelvibexMessage(m_blargeUTFSupported);
                    break;

                default:
                    throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
            }

            msg.m_status = messageStatus;
            msg.m_messageType =  messageType;

            msg.m_blargeUTFSupported=m_blargeUTFSupported;
            msg.fromStream(input, version);

        } catch (Exception e) {
            throw new PelvibexException(PelvibexMessage.class,"INVALID_MESSAGE_NULL", "Not_able_to_read_message", e);
        }

        return msg;
    }

    /**
     * Reading message from stream.
     *
     * This function can only be used for prime/quorum
     * servers
     *
     * @param input
     */
    public static PelvibexMessage readCSPMessage(DataInput input,boolean m_blargeUTFSupported)throws PelvibexException
    {
        PelvibexMessage msg = null;
        byte messageType;
        try{
            int messageStatus = input.readInt();
            if(getStatus(messageStatus, SET_MESSAGE_TYPE))
                messageType = input.readByte();
            else
                messageType = PelvibexMessageConstants.Message;

            switch(messageType){
                case PelvibexMessageConstants.BytesMessage:
                    msg =new PelvibexBytesMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.MapMessage:
                    msg =new PelvibexMapMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.TextMessage:
                    msg =new PelvibexTextMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.ObjectMessage:
                    msg =new PelvibexObjectMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.StreamMessage:
                    msg =new PelvibexStreamMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.XMLMessage:
                    msg = new PelvibexXMLMessage(m_blargeUTFSupported);
                    break;
                case PelvibexMessageConstants.Message:
                    msg =new PelvibexMessage(m_blargeUTFSupported);
                    break;
                default:
                    throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
            }

            msg.m_status = messageStatus;
            msg.m_messageType =  messageType;
            msg.fromCSPStream(input);

        }
        catch (Exception e) {
            throw new PelvibexException(PelvibexMessage.class,"INVALID_MESSAGE_NULL", "not_able_to_read_csp_message", e);
        }
        return msg;
    }

    public Object getTopicPublisher()
    {
        return topicPublisher;
    }

    public String getTopicName()
    {
        return topicName;
    }

    /**
     * Gets the delivery mode of this message.
     */
    public int getType() {
        return m_deliveryMode;
    }

    /**
     * Gets the message ID. If none is set, it is built from the connection info.
     *
     * @return Message ID.
     */
    public String getJMSMessageID() throws JMSException {
        if(m_bMessageID == null)
            m_bMessageID = buildMessageID();
        return m_bMessageID;
    }

    /**
     * Gets the message timestamp.
     *
     * @return Timestamp value.
     */
    public long getJMSTimestamp(){
        if(!timestampLoaded && timestampBytes != null){
            m_timestamp = Converter.bytesToLong(timestampBytes, 0);
            timestampLoaded = true;
        }
        return m_timestamp;
    }

    /**
     * Gets the correlation ID as an array of bytes.
     *
     * @return Correlation ID
     */
    public byte[] getJMSCorrelationIDAsBytes() throws PelvibexException {
        byte[] correlationID = null;
        if(m_bCorrelationID != null) {
            correlationID = new byte[m_bCorrelationID.length] ;
            System.arraycopy(m_bCorrelationID, 0, correlationID, 0, correlationID.length) ;
        }
        return correlationID ;
    }

    /**
     * Gets the correlationID as a String
     *
     * @return The correlationID as a String value
     */
    public String getJMSCorrelationID() throws JMSException {
        String correlationID = null;
        if(m_bCorrelationID != null)
            correlationID = new String(m_bCorrelationID);
        return correlationID;
    }

    /**
     * Gets the <CODE>Destination</CODE> object to which a reply to this message should be sent.
     *
     * @return  <CODE>Destination</CODE> to which to send a response to this message.
     * @exception  JMSException  if JMS fails to get reply to
     * <CODE>Destination</CODE> due to internal error.
     */
    public Destination getJMSReplyTo() throws PelvibexException {
        return jmsReplyTo;
    }

    /*
     * returns the replyTo specified by user while sending message
     */
    public byte[] getOriginalReplyTo() {
        if(properties == null) return null;
        PropertyObject obj = (PropertyObject)properties.get("JMSX_OriginalReplyTo");
        byte[] replyTo = null;
        if(obj != null)
            replyTo = obj.value;

        return replyTo;
    }

    /**
     * Gets this PelvibexMessage the name of the queue to which a reply should be sent. This queue name is provided by the user
     * using JMSReplyTo() method.
     * @return String  replyTo header field as a String.
     * @exception  JMSException  if JMS fails to get reply to due to internal error
     */
    public String getJMSReplyToAsString() throws PelvibexException {
        // consider the user specified destination to be the primary one
        // so check from this a string object first and then try creating
        // a string from bytes if JMSReplyTo method is not used

        if(m_bJMSReplyTo != null)
            return new String(m_bJMSReplyTo);

            // we lazily create byte arrays on getting message at receiving
            // side, so try creating them from the destination object
        else if(jmsReplyTo != null)
            return new String(destinationToBytes(jmsReplyTo));

        return null;
    }

    /**
     * Gets the replyTo destination in the form of a byte array
     * @return a byte array for the replyTo destination
     * @exception PelvibexException if fails to get the ReplyTo destination
     * into bytes.
     */
    public byte[] getJMSReplyToAsBytes() throws PelvibexException {
        // consider the user specified destination to be the primary one
        // so check from this a string object first and then try creating
        // a string from bytes if JMSReplyTo method is not used
        if(m_bJMSReplyTo != null)
            return m_bJMSReplyTo;

            // we lazily create byte arrays on getting message at receiving
            // side, so try creating them from the destination object
        else if(jmsReplyTo != null)
            return destinationToBytes(jmsReplyTo);

        return null;
    }

    /**
     * Gets the <CODE>Destination</CODE> object to which a message is being
     * sent to.
     * @return  <CODE>Destination</CODE> to which a message is being sent to.
     */
    public Destination getJMSDestination() throws PelvibexException {
        return jmsDestination;
    }

    /**
     * Gets the name of the <CODE>Destination</CODE> object to which a message
     * is being sent to.
     * @return  Name of the <CODE>Destination</CODE> to which a message being
     * sent to.
     */
    public String getJMSDestinationAsString() throws PelvibexException {
        if(jmsDestination != null)
            return new String(destinationToBytes(jmsDestination));
        else
            return null;
    }


    /**
     * Gets the <CODE>DeliveryMode</CODE> value specified for this message
     * @return  The deliverymode for this message
     * @exception  JMSException  if JMS fails to get delivery mode due to internal error.
     */
    public int getJMSDeliveryMode() throws PelvibexException {
        return m_deliveryMode;
    }

    /**
     * Gets the <CODE>DeliveryMode</CODE> value specified for this message
     * @return  The deliverymode for this message
     */
    public int getDeliveryMode() {
        return m_deliveryMode;
    }

    /**
     * Getd an indication of whether this message is being redelivered.
     * @return  If a client receives a message with the redelivered
     * indicator set, it is likely, but not guaranteed, that this message
     * could be a duplicate of a message that was previously delivered,
     * but has not yet been acknowledged. A client should have a method
     * to detect duplicate messages which could be a result of an
     * redeliver() method call.
     * @exception  JMSException  if JMS fails to get redeliver status due to
     * internal error.
     */
    public boolean getJMSRedelivered() {
        return m_bRedelivered;
    }

    /**
     * Gets the name of the destination to which the message is being sent.
     * This implementation always returns null.
     */
    public String getDestinationName(){
        return null;
    }

    /**
     * Gets the message type identifier supplied by the client when the message was sent.
     * @return  JMSType Message type identifier supplied by the client
     * when the message was sent.
     * @exception  JMSException  if JMS fails to get JMSType due to internal error.
     */
    public String getJMSType() throws JMSException {
        if (m_bJMSType == null) return strJMSType;
        else
            return new String(m_bJMSType);
    }

    /**
     * Gets the message expiration value specified for this message. If this
     * value is set to zero, messages never timeout
     * @return  Message expiration value
     */
    public long getJMSExpiration(){
        return m_expiryTime;
    }

    /**
     * Gets the message priority level.
     *
     * @return  Message priority level.
     */
    public int getJMSPriority() throws PelvibexException {
        return m_priority;
    }

    /**
     * Gets the JMSXClientID property value
     * @return  Clientid property value if any
     */
    public String getJMSX_ClientID() throws PelvibexException {
        if (m_bJMSX_ClientID == null) return null;
        return new String (m_bJMSX_ClientID);
    }

    /**
     * Gets client ID property value
     *
     * @return  Client ID  property value if any
     */
    public String getClientID() throws PelvibexException {
        if (m_bClientID == null) return null;
        return new String (m_bClientID);
    }

    /**
     * Gets message id enable /disable value
     *
     * @return  message id enable /disable value
     */
    public boolean getEnableMessageID() throws PelvibexException {
        return m_bEnableMessageID;
    }

    /**
     * Gets message timestamp enable/disable value
     *
     * @return  message timestamp enable/disable value
     */
    public boolean getEnableMessageTimestamp() throws PelvibexException {
        return m_bEnableMessageTimestamp;

    }

    public long getConnectionID(){
        if(!connectionInfoLoaded) loadConnectionInfo();
        return m_conID;
    }

    public int getConnectionToken(){
        if(!connectionInfoLoaded) loadConnectionInfo();
        return m_token;
    }

    public int getMessageCounter(){
        if(!connectionInfoLoaded) loadConnectionInfo();
        return m_counter;
    }

    public Object getQueueSender()
    {
        return queueSender;
    }

    public String getQueueName()
    {
        return queueName;
    }

    public Message getPelvibexMessage(boolean deliveryTimeCreation) throws PelvibexException {
        return this;
    }

    public ICommonMessage getPelvibexMessage() throws PelvibexException {
        return this;
    }

    /**
     * Get Message Size
     *
     * @return  size
     */
    public int getActualSize() {

        return getSize();
    }

    public String getBaseMessageID(){
        return baseMessageID;
    }

    /**
     * Get the java runtime class object represented by the type
     */
    public static Class getClassType(byte type){
        Class retVal = null;
        switch(type){
            case BasicClassTypes.ByteIndex:
                retVal =  BasicClassTypes.BYTE_TYPE;
                break;
            case BasicClassTypes.ShortIndex:
                retVal = BasicClassTypes.SHORT_TYPE;
                break;
            case BasicClassTypes.IntIndex:
                retVal =  BasicClassTypes.INT_TYPE;
                break;
            case BasicClassTypes.FloatIndex:
                retVal =  BasicClassTypes.FLOAT_TYPE;
                break;
            case BasicClassTypes.DoubleIndex:
                retVal =  BasicClassTypes.DOUBLE_TYPE;
                break;
            case BasicClassTypes.LongIndex:
                retVal =  BasicClassTypes.LONG_TYPE;
                break;
            case BasicClassTypes.ByteArrayIndex:
                retVal =  BasicClassTypes.BYTE_ARRAY_TYPE;
                break;
            case BasicClassTypes.StringIndex:
                retVal =  BasicClassTypes.STRING_TYPE;
                break;
            case BasicClassTypes.BoolIndex:
                retVal =  BasicClassTypes.BOOL_TYPE;
                break;
            case BasicClassTypes.CharIndex:
                retVal =  BasicClassTypes.CHAR_TYPE;
                break;
            case BasicClassTypes.AnySerializableIndex:
                retVal = java.io.Serializable.class;
                break;
            default:
                retVal = null;
                break;
        }
        return retVal;
    }


    /**
     * Get a boolean property with the given name.
     *
     * @param name name of the property to be retrieved
     * @return the boolean value
     */
    public boolean getBooleanProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        if(poj != null){
            String propType;
            switch(poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType != null) return Boolean.valueOf(propType).booleanValue();
                    return false;
                case BasicClassTypes.BoolIndex:
                    return poj.toBool();
                case BasicClassTypes.NullObjIndex:
                    return false;
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }
        return false;
    }

    /**
     * Get the byte value with a property name
     *
     * @param name name of the property to be retrieved
     * @return the byte value
     */
    public byte getByteProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        String propType;
        if(poj !=null){
            switch(poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType !=null) return Byte.parseByte(propType);
                    throw new NumberFormatException("Invalid property conversion attempted");
                case BasicClassTypes.ByteIndex:
                    return poj.toByte();
                case BasicClassTypes.NullObjIndex:
                    throw new NumberFormatException("Invalid property conversion attempted");
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }else
            throw new NumberFormatException("PROPERTY_NOT_FOUND");
    }

    /**
     * Gets the message priority level.
     *
     * @return  Priority level
     */
    public int getPriority(){
        return m_priority;
    }

    /**
     * Return the short value with a property name
     *
     * @param name name of the property to be retrieved
     * @return the short value
     */
    public short getShortProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        String propType;
        if(poj !=null){
            switch(poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType != null) return Short.parseShort(propType);
                    throw new  NumberFormatException("Invalid property conversion attempted");
                case BasicClassTypes.ByteIndex:
                    return poj.toByte();
                case BasicClassTypes.ShortIndex:
                    return poj.toShort();
                case BasicClassTypes.NullObjIndex:
                    throw new  NumberFormatException("Invalid property conversion attempted");

                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }
        else
            throw new  NumberFormatException("PROPERTY_NOT_FOUND");
    }

    /**
     * Return the integer value with a property name
     *
     * @param name name of the property to be retrieved
     * @return the int value
     */
    public int getIntProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        String propType;
        if(poj !=null){
            switch(poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType !=null) return Integer.parseInt(propType);
                    throw new  NumberFormatException("Invalid property conversion attempted");
                case BasicClassTypes.ByteIndex:
                    return poj.toByte();
                case BasicClassTypes.ShortIndex:
                    return poj.toShort();
                case BasicClassTypes.IntIndex:
                    return poj.toInt();
                case BasicClassTypes.NullObjIndex:
                    throw new  NumberFormatException("Invalid property conversion attempted");
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }else
            throw new  NumberFormatException("PROPERTY_NOT_FOUND");
    }

    /**
     * Return the long vakue with a property name
     *
     * @param name name of the property to be retrieved
     * @return the long value
     */
    public long getLongProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        String propType;
        if(poj !=null){
            switch(poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType !=null) return Long.parseLong(propType);
                    throw new  NumberFormatException("Invalid property conversion attempted");
                case BasicClassTypes.ByteIndex:
                    return poj.toByte();
                case BasicClassTypes.ShortIndex:
                    return poj.toShort();
                case BasicClassTypes.IntIndex:
                    return poj.toInt();
                case BasicClassTypes.LongIndex:
                    return poj.toLong();
                case BasicClassTypes.NullObjIndex:
                    throw new  NumberFormatException("Invalid property conversion attempted");
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }
        else
            throw new NumberFormatException("PROPERTY_NOT_FOUND");
    }

    /**
     * Returns the float value with property name
     *
     * @param name name of the property to be retrieved
     * @return the float value
     */
    public float getFloatProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        String propType;
        if(poj !=null){
            switch(poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType !=null) {
                        Float returnFloat =Float.valueOf(propType);
                        if(!returnFloat.isInfinite() && !returnFloat.isNaN())
                            return returnFloat;
                        // A double maximum written as a string is accepted as well
                        if (propType.equalsIgnoreCase(new Double (Double.MAX_VALUE).toString()))
                            return returnFloat;
                        throw new NumberFormatException("Invalid Conversion attempted");
                    }
                    throw new NullPointerException("Invalid property conversion attempted");
                case BasicClassTypes.FloatIndex:
                    return poj.toFloat();
                case BasicClassTypes.NullObjIndex:
                    throw new NullPointerException("Invalid property conversion attempted");
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }
        else
            throw new  NullPointerException("PROPERTY_NOT_FOUND");
    }

    /**
     * Return the double value with a property name
     *
     * @param name name of the property to be retrieved
     * @return the double value
     */
    public double getDoubleProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        String propType;
        if(poj !=null){
            switch (poj.type){
                case BasicClassTypes.StringIndex:
                    propType = poj.toString();
                    if(propType !=null) {
                        Double returnDouble = Double.valueOf(propType);
                        if (!returnDouble.isInfinite() && !returnDouble.isNaN())
                            return returnDouble;
                        else
                            throw new NumberFormatException("Invalid Conversion attempted");
                    }
                    throw new NullPointerException("Invalid property conversion attempted");
                case BasicClassTypes.FloatIndex:
                    return poj.toFloat();
                case BasicClassTypes.DoubleIndex:
                    return poj.toDouble();
                case BasicClassTypes.NullObjIndex:
                    throw new NullPointerException("Invalid property conversion attempted");
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }else
            throw new  NullPointerException("PROPERTY_NOT_FOUND");
    }

    /**
     * Return the property in string format for a specified name
     *
     * @param name name of the property to be retrieved
     * @return value in String format
     */
    public String getStringProperty(String name) throws JMSException {
        PropertyObject poj = getPropertyObject(name);
        if(poj != null){
            switch(poj.type){
                case BasicClassTypes.FloatIndex:
                    return poj.toFloat()+"";
                case BasicClassTypes.DoubleIndex:
                    return poj.toDouble()+"";
                case BasicClassTypes.ByteIndex:
                    return poj.toByte()+"";
                case BasicClassTypes.ShortIndex:
                    return poj.toShort() +"";
                case BasicClassTypes.IntIndex:
                    return poj.toInt()+"";
                case BasicClassTypes.LongIndex:
                    return poj.toLong()+"";
                case BasicClassTypes.BoolIndex:
                    return poj.toBool()+"";
                case BasicClassTypes.StringIndex:
                    try {
                        return new String(poj.value, m_strEncodingFormat);
                    } catch (UnsupportedEncodingException e) {
                        System.err.println("Warn :: Unable to create String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
                        return new String(poj.value);
                    }
                case BasicClassTypes.NullObjIndex:
                    return null;
                default:
                    throw new MessageFormatException("Invalid property conversion attempted");
            }
        }
        else
            return null;
    }

    /**
     * Return the property value corresponding to the property in an object form
     *
     * @param name name of the property to be retrieved
     * @return object
     */
    public Object getObjectProperty(String name) throws JMSException {

        PropertyObject poj = getPropertyObject(name);

        if(poj == null) return null;

        try {
            return  _createObject(poj.value, poj.type, null);
        }
        catch(Exception e){
            throw new PelvibexException(PelvibexMessage.class,"INVALID_PROPERTY_CONVERSION");
        }
    }

    /**
     * Return the property value corresponding to the property in an object form
     *
     * @param name name of the property to be retrieved
     * @return object
     */
    public Object getObjectProperty(String name, ClassLoader in_classloader) throws JMSException {

        PropertyObject poj = getPropertyObject(name);

        if(poj == null) return null;

        try{
            return  _createObject(poj.value, poj.type, in_classloader);
        }
        catch(Exception e){
            throw new PelvibexException(PelvibexMessage.class,"INVALID_PROPERTY_CONVERSION");
        }
    }

    /**
     * An empty enumeration of property names
     */
    class EmptyPropertyEnumeration implements Enumeration
    {
        public boolean hasMoreElements() {
            return false;
        }
        public Object nextElement() {
            return null;
        }
    }

    public Enumeration getPropertyNames() throws PelvibexException {

        if(this.properties != null)
            return this.properties.keys();

        return new EmptyPropertyEnumeration();
    }

    /**
     * This methods checks whether the message is Important or not.
     * @return boolean   a boolean value which is set to true when the
     *                   message is important or else set to false.
     */
    public boolean isImportant() {
        return important;
    }

    public boolean isDiscardable(){
        return m_isMessageDiscardable;
    }

    public String getEncoding() {
        return m_strEncodingFormat;
    }
    public long getTimeToLive() {
        return m_msgTTL;
    }
    /**
     * Get the message properties in a single array of bytes
     *
     * @return the properties in single byte array
     * @see #setHeader
     */
    public byte[] getHeaderAsBytes() throws PelvibexException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if(properties != null)
                _dumpTableContents(properties, dataOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
        catch (Throwable e) {
            throw new PelvibexException(PelvibexMessage.class,"PelvibexMessage.getHeaderAsBytes.out1");
        }
    }

    /**
     * getSize for caching, just a rough estimate
     */
    public int getBufferSize() {
        if(totalBufferSize <= 0)
            totalBufferSize = calculateSize();
        return totalBufferSize;
    }

    /**
     * getSize for caching, new defn to take into account the message overhead
     */
    public int getSize() {
        if(totalBufferSize <= 0)
            totalBufferSize = calculateSize() + OVERHEAD;
        return totalBufferSize;
    }

    public int getActualMessageSize() throws PelvibexException {
        return 0;
    }

    /**
     * Return the consumer that has consumed this message
     * @see #setConsumer
     */
    public IConsumerHelper getConsumer() {
        return consumer;
    }

    /**
     * Returns true if this message was published on hierarchical topic.
     * @return true if this message was published on hierarchical topic.
     */
    public boolean isHierarchical(){return m_isHierarchical;}

    /**
     * Return string representing the name of the hierarchical topic.
     * Works in cojuction with isHierarchical method.
     * Will return null if isHierarchical is false
     * @return name of hierarchical topic, null if non-hierarchical
     */
    public String getHierarchicalTopicName()
    {return m_strHierarchicalName;}

    /**
     * Return boolean value that the message is persistent mode or not.
     * Returns true if the delivery mode is PERSISTENT (2),
     * or false otherwise.
     * @return boolean value of the message mode.
     */
    public boolean isMessagePersistent(){
        boolean mode;
        if (m_deliveryMode==DeliveryMode.PERSISTENT)
            mode=true;
        else
            mode=false;
        return mode;
    }

    /**
     * Retrun boolean value whether the message is Large Message or not.
     * Returns the boolean value; true if message is LargeMessage
     * or false if not.
     * @return boolean value of whether the message is Large Message or not.
     */
    public boolean isLargeMessage()
    {
        return propertyExists("JMSX_LM_PATH");
    }

    /**
     * Return the Pelvibex Message type.
     * One of :-
     * <ul><li>BYTES_MESSAGE = 1;</li>
     * <li>MAP_MESSAGE = 2;</li>
     * <li>TEXT_MESSAGE = 3;</li>
     * <li>OBJECT_MESSAGE = 4;</li>
     * <li>STREAM_MESSAGE = 5;</li>
     * <li>XML_MESSAGE = 6;</li>
     * <li>PELVIBEX_MESSAGE = 7;</li></ul>
     * @return value of the PelvibexMessage type
     */
    public int getMessageType(){
        return m_messageType;
    }

    /**
     * Returns enumeration of Transport Header names i.e,. pelvibex specific headers.
     */
    public Enumeration getHeaderNames(){
        return null;
    }

    /**
     * Returns the value of the specified Transport Header.
     */
    public Object getHeaderValue(String headerName)throws PelvibexException{
        return null;
    }

    /**
     * Get the type of the property with the specified name
     */
    public byte getPropertyType(String name) {
        if(properties != null){
            PropertyObject propertyObject = (PropertyObject) properties.get(name);
            if(propertyObject != null)
                return propertyObject.getType();
        }
        return -1;
    }

    public long getGMSIndex() {
        return m_gmsIndex;
    }

    public Message getJMSMessage() throws PelvibexException {
        return (Message)this;
    }

    public boolean getStoreWhenDead() {
        return m_bStoreWhenDead;
    }

    public boolean getNotifyWhenDead()  {
        return m_bNotifyWhenDead;
    }


    /**
     * Return boolean value whether the object is Message
     */
    public boolean isMessage(){
        return true;
    }


    /************************************* Compression related things*****************************/
    /**
     * Get the name of the java class which does the compression. This is the name of the java class implementing the <code>pelvibex.jms.services.msg.compression.ICompressionManager</code> interface.
     */
    public String getCompressionManager() {
        return m_strCompressionManager;
    }

    public int getCompressionLevel() {
        return m_nCompressionLevel;
    }

    public boolean isCompressionDone() {
        return isCompressionDone;
    }

    public int getCompressionStrategy() {
        return m_nCompressionStrategy;
    }

    /**
     * method added to support transport provided compression
     */
    public float getCompressionRatio() {
        return compressionRatio;
    }


    // for cloned objects
    public int getPropertiesSize() {

        int propsSize = 0;
        if(this.properties != null) propsSize = properties.size();

        return propsSize;
    }


    // for servers
    /**
     * method indicates whether client provided CSP expires
     */
    public boolean isCSPMessageExpired() {
        return this.cspExpired;
    }

    /**
     * This method returns the status of the message
     * @return the message status
     */
    public LMTransferStatus getMessageStatus(){
        return this.lmTransferStatus;
    }

    /**
     * Returns the listener interested in the status of this message
     * @return The status listener
     */
    public LMStatusListener getLMStatusListener(){
        return this.lmStatusListener;
    }

    /**
     * Gets the size of the buffer that will be used for sending this message.
     * @return The number of bytes allocated for the fragment
     */
    public int getFragmentSize(){
        if(lmState == null)
            return -1;
        return lmState.getFragmentSize();
    }

    /**
     * Gets the number of fragments allowed in transfer
     * @return The number of fragments that can be sent in one window
     */
    public int getWindowSize(){
        if(lmState == null)
            return -1;
        return lmState.getWindowSize();
    }

    /**
     * Gets the time interval for which this message should remain at any intermediate migration event
     * @return the time in milliseconds
     */
    public long getRequestTimeoutInterval(){
        if(lmState == null)
            return -1;
        return lmState.getRequestTimeoutInterval();
    }

    /**
     * Gets the time interval after which this message to wait for the control messages
     * @return the time in milliseconds
     */
    public long getResponseTimeoutInterval(){
        if(lmState == null)
            return -1;
        return lmState.getResponseTimeoutInterval();
    }

    /**
     * Returns the type of the node
     * @return the type of the node
     */
    public byte getNodeType() {
        return MESSAGE;
    }

    /**
     * Gets the size of the message in bytes
     * @return size of message in bytes
     */
    public long getMessageSize(){
        if(lmState == null)
            return -1;
        return lmState.getMessageSize();
    }

    /**
     * Gets the next fragment to be sent for this message
     * @return the next fragment
     */
    public long getNextFragment(){
        if(lmState == null)
            return -1;
        return lmState.getNextFragment();
    }

    /**
     * Gets the full message source file path
     * @return the full message source file path
     */
    public String getSourceFile(){
        String sourceFile = null;
        if(lmState != null){
            sourceFile = lmState.getSourceFile();
        }
        return sourceFile;
    }

    /**
     * Gets the large message status update frequency to refresh this message
     * @return the number of windows after which large message status update happens
     */
    public int getStatusUpdateFrequency(){
        return this.statusUpdateFrequency;
    }

    /**
     * Gets the target file to which the large message is saved
     * @return Name of the target file
     */
    public String getTargetFile(){
        String targetFile = null;
        if(lmState != null){
            targetFile = lmState.getTargetFileName();
        }
        return targetFile;
    }

    /**
     * Gets the large message ID
     *
     * @return String
     */
    public String getLargeMessageID(){
        String largeMessageID = null;
        if(lmState != null){
            largeMessageID = lmState.getLargeMessageID();
        }
        return largeMessageID;
    }

    /**
     * Returns the internal structures used to mamange this large message
     * @return the internal data structure
     */
    public LMState getLMState(){
        // internal state
        initLMState();
        return this.lmState;
    }

    /**
     * Returns the number of properties of this message
     * @return integer value of the number of properties
     * @throws IOException
     */
    public int getNumberOfProperties() throws IOException {
        if(this.properties == null) return -1;
        return this.properties.size();
    }

    /**
     * Gets the time interval for which this message should remain at any intermediate migration event
     * @return the time in milliseconds
     */
    public long getResumeTimeoutInterval(){
        if(lmState == null)
            return -1;
        return lmState.getResumeTimeoutInterval();
    }

    public byte[] getMessageBody() throws IOException {
        return data;
    }

    /**
     * Returns true if the object is of type Pelvibex Message else false.
     * @return true if the message is of type Pelvibex Message else false
     */
    public boolean isPelvibexMessage(){
        return true;
    }

    /**
     * Get the consumer ID for this message
     * @see #setConsumerID
     */
    public int getConsumerID() {
        return this.consumerID;
    }


    /*************************************** SETTER methods *************************************/
    public void setResumeTimeoutInterval(long resumeTimeoutInterval){
        // internal state
        initLMState();
        this.lmState.setResumeTimeoutInterval(resumeTimeoutInterval);
    }

    public void setData(byte[] data) {
    }

    public void setTopicPublisher(Object topicPublisher)
    {
        this.topicPublisher = (ITopicPublisher)topicPublisher;
    }

    public void setTopicName(String topicName)
    {
        this.topicName = topicName;
    }

    /**
     * Sets hierarchical Topic name
     */
    public void setHierarchicalTopicName(String hierarchicalTopicName)
    {
        this.m_isHierarchical = true;
        this.m_strHierarchicalName = hierarchicalTopicName;
    }

    public void setHierarchicalName() {
    }

    public void setHierarchical() {

    }

    public void setType(int type) {
        this.m_deliveryMode = (byte) type;
    }

    /**
     * Sets the message ID. The ID must start with "ID:".
     */
    public void setJMSMessageID(String id) throws JMSException {
        if(id == null || !id.startsWith("ID:"))
            throw new PelvibexException("Invalid Arguments supplied to JMS method invocation");
        m_bMessageID = id;
    }

    public void setPelvibexJMSMessageIDAsNull() {
        m_bMessageID = null;
    }

    /**
     * Sets the message timestamp.
     */
    public void setJMSTimestamp(long timestamp) throws MessageNotWriteableException, PelvibexException {
        this.m_timestamp = timestamp;
    }

    /**
     * Sets a copy of the given bytes as the correlation ID.
     */
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws PelvibexException {
        if(correlationID == null) throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexMessage.setJMSCorrelationIDAsBytes.toBeFilled0");
        byte[] corrId = new byte[correlationID.length] ;
        System.arraycopy(correlationID, 0, corrId, 0, corrId.length) ;
        m_bCorrelationID = corrId;
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException {
        if(correlationID == null){
            m_bCorrelationID = null;
            return ;
        }
        m_bCorrelationID = correlationID.getBytes();
    }

    public void setJMSReplyTo(Destination replyDestination) throws PelvibexException {
        if(replyDestination == null) throw new PelvibexException(PelvibexMessage.class, "INVALID_ARGUMENTS_ERROR", "PelvibexMessage.setJMSReplyTo.toBeFilled2");
        jmsReplyTo = replyDestination;

        m_bJMSReplyTo = destinationToBytes(jmsReplyTo);
    }

    /**
     * Sets raw byte array as replyTo destination
     * @param replyBytes - byte array as replyto destination
     * @throws PelvibexException - when replyBytes is null
     */
    public void setJMSReplyTo(byte[] replyBytes) throws PelvibexException {
        if(replyBytes == null) throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexMessage.setJMSReplyTo.toBeFilled3");
        m_bJMSReplyTo = replyBytes;
    }

    public void setJMSDestination(Destination destName) throws PelvibexException {
        if(destName == null)
            throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
        else
            jmsDestination = destName;
    }

    public void setJMSDestination(byte[] destBytes) throws PelvibexException {
        if(destBytes == null)
            throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
        else
            m_bJMSDestination = destBytes;
    }

    public void setJMSDeliveryMode(int deliveryMode) throws MessageNotWriteableException, PelvibexException {
        if (deliveryMode == DeliveryMode.PERSISTENT) this.m_deliveryMode = (byte) deliveryMode;
        else if (deliveryMode< DeliveryMode.NON_PERSISTENT || deliveryMode>DeliveryMode.PERSISTENT) {
            throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexMessage.setJMSDeliveryMode.toBeFilled4",new Integer(deliveryMode));
        } else this.m_deliveryMode = (byte) deliveryMode;
    }

    public void setJMSRedelivered(boolean redeliver) {
        m_bRedelivered = redeliver;
    }

    public void setJMSType(String type) throws JMSException {
        if(type == null) throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
        if(!type.equalsIgnoreCase(strJMSType))
            m_bJMSType = type.getBytes();
    }

    public void setJMSExpiration(long expiration) {
        m_expiryTime = expiration;
    }

    public void setJMSPriority(int priority) throws MessageNotWriteableException, PelvibexException {
        // priorities outside 0..9 fall back to the default priority 4
        if (priority!=Message.DEFAULT_PRIORITY && (priority<PelvibexMessageConstants.MinPriority || priority>PelvibexMessageConstants.MaxPriority))
            m_priority=Message.DEFAULT_PRIORITY;
        else
            m_priority=(byte)priority;
    }

    public void setJMSX_ClientID(String id) throws PelvibexException {
        if(id == null) throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
        m_bJMSX_ClientID = id.getBytes();
    }

    public void setClientID(String id) throws PelvibexException {
        if(id == null) throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
        this.m_bClientID = id.getBytes();
    }

    public void setEnableMessageID(boolean bool) throws PelvibexException {
        this.m_bEnableMessageID = bool;
    }

    public void setEnableMessageTimestamp(boolean bool) throws PelvibexException {
        this.m_bEnableMessageTimestamp = bool;
    }

    public void setExpired(boolean bool){
        this.expired = bool;
    }

    public void setConnectionID(long id){
        this.m_conID = id;
    }

    public void setConnectionToken(int token){
        this.m_token = token;
    }

    public void setMessageCounter(int counter){
        this.m_counter = counter;
    }

    public void setQueueSender(Object queueSender)
    {
        this.queueSender = (IQueueSender)queueSender;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    /**
     * Sets the base MessageID associated with the message.
     */
    public void setBaseMessageID(String baseMessageID){
        this.baseMessageID=baseMessageID;
    }

    public void setPriority(int priority){
        m_priority = (byte) priority;
    }

    public void setBooleanProperty(String name, boolean value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setBooleanProperty.toBeFilled5");
        if(name.equalsIgnoreCase("JMSXGroupSeq"))
            throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        checkPropertyName(name);
        byte[] value1 = new byte[1];
        Converter.booleanToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.BoolIndex, value1));
    }

    public void setByteProperty(String name, byte value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setByteProperty.toBeFilled6");
        if(name.equalsIgnoreCase("JMSXGroupSeq"))
            throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");

        checkPropertyName(name);
        byte[] value1 = new byte[1];
        Converter.byteToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.ByteIndex, value1));
    }

    public void setShortProperty(String name, short value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException(FMQI18Nutil.getL10NMsg(PelvibexMessage.class,"PelvibexMessage.FailedToSetPropertyAsNameIsNullOrEmptyString"));
        }else if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setShortProperty.toBeFilled7");
        if(name.equalsIgnoreCase("JMSXGroupSeq"))
            throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        checkPropertyName(name);
        byte[] value1 = new byte[2];
        Converter.shortToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.ShortIndex, value1));
    }

    /**
     * This method sets the corresponding boolean value, whether the
     * message is important or not, to the internal member 'important'.
     * Accepted Values - "true" for Important Message & "false" for
     * Non Important message.
     * When this is 'true', this is Important message otherwise a Non-Important message.
     */
    public void setImportance(boolean value){
        important=value;
    }

    public void setIntProperty(String name, int value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException(FMQI18Nutil.getL10NMsg(PelvibexMessage.class,"PelvibexMessage.FailedToSetPropertyAsNameIsNullOrEmptyString"));
        }
        checkPropertyName(name);
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setIntProperty.toBeFilled8");

        if(name.equalsIgnoreCase("JMSXGroupSeq") && value < 1 )
            throw new InvalidArgumentException("Value of JMSXGroupSeq property can't be less than 1 ");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        byte[] value1 = new byte[4];
        Converter.intToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.IntIndex, value1));
    }
    private  void  checkPropertyName(String name) throws InvalidArgumentException
    {
        if (name.equalsIgnoreCase("null") ||  name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false") || name.equalsIgnoreCase("not") ||name.equalsIgnoreCase("and")
                || name.equalsIgnoreCase("or") || name.equalsIgnoreCase("between") ||name.equalsIgnoreCase("like") ||name.equalsIgnoreCase("in") ||name.equalsIgnoreCase("is")||name.equalsIgnoreCase("escape")) {
            throw new InvalidArgumentException("Invalid Property Name, the name -->" + name + " provided as an argument is a reserved keyword");

        }

    }

    public void setLongProperty(String name, long value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setLongProperty.toBeFilled9");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        checkPropertyName(name);

        byte[] value1 = new byte[8];
        Converter.longToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.LongIndex, value1));
    }

    public void setFloatProperty(String name, float value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setFloatProperty.toBeFilled10");
        if(name.equalsIgnoreCase("JMSXGroupSeq"))
            throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        checkPropertyName(name);
        byte[] value1 = new byte[4];
        Converter.floatToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.FloatIndex, value1));
    }

    public void setDoubleProperty(String name, double value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setDoubleProperty.toBeFilled11");
        if(name.equalsIgnoreCase("JMSXGroupSeq"))
            throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");
        if(name.equalsIgnoreCase("JMSXGroupID"))
            throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        checkPropertyName(name);
        byte[] value1 = new byte[8];
        Converter.doubleToBytes(value, value1, 0);
        putProperty(name, new PropertyObject(BasicClassTypes.DoubleIndex, value1));
    }

    public void setStringProperty(String name, String value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }
        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setStringProperty.toBeFilled12");
        if(name.equalsIgnoreCase("JMSXGroupSeq"))
            throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");
        checkPropertyName(name);
        if(value == null)
            throw new PelvibexException(PelvibexMessage.class,"PelvibexMessage.SettingANullValueIsNotAllowed");

        int stringLength = value.length();
        if(!m_blargeUTFSupported){
            if(stringLength>65535) throw new PelvibexException(PelvibexMessage.class,"MESSAGE_WRITE_ERROR","PelvibexMessage.FailedToWritePropertyToUnderlyingMessage",new Integer(stringLength));
        }
        byte[] value1;
        try {
            value1 = value.getBytes(m_strEncodingFormat);
        } catch (java.io.UnsupportedEncodingException e) {
            System.err.println("Warn :: Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
            value1 = value.getBytes();
        }
        if(!m_blargeUTFSupported && value1.length>65535) throw new PelvibexException(PelvibexMessage.class,"MESSAGE_WRITE_ERROR","PelvibexMessage.FailedToWritePropertyToUnderlyingMessage",new Integer(value1.length));

        putProperty(name, new PropertyObject(BasicClassTypes.StringIndex, value1));
    }

    public void setProviderSpecificStringProperty(String name, String value) throws MessageNotWriteableException, PelvibexException {

        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        byte[] value1 = value.getBytes();
        putProperty(name, new PropertyObject(BasicClassTypes.StringIndex, value1));
    }

    public void setObjectProperty(String name, Object value) throws MessageNotWriteableException, PelvibexException, MessageFormatException {
        if ((name==null)||(name.equals(""))){
            throw new InvalidArgumentException("Failed to set the property, either name is null or is an empty string");
        }

        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setObjectProperty.toBeFilled13");
        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        checkPropertyName(name);
        byte type = _checkObjectType(value);


        if(type!=BasicClassTypes.NullObjIndex){
            if( (type!=BasicClassTypes.IntIndex) && (name.equalsIgnoreCase("JMSXGroupSeq")))
                throw new MessageFormatException("JMSXGroupSeq is an Integer Property, can't set this as any other value");

            if(type==BasicClassTypes.IntIndex && (name.equalsIgnoreCase("JMSXGroupSeq")) && ((Integer)value).intValue() < 1)
                throw new InvalidArgumentException("Value of JMSXGroupSeq property can't be less than 1");

            if( (type!=BasicClassTypes.StringIndex) && (name.equalsIgnoreCase("JMSXGroupID")))
                throw new MessageFormatException("JMSXGroupID is an String Property, can't set this as any other value");
        }

        if(type < BasicClassTypes.minPropertyType || type > BasicClassTypes.maxPropertyType || type == BasicClassTypes.CharIndex) throw new MessageFormatException("Invalid Arguments supplied to JMS method invocation");
        byte[] value1;
        try {
            value1 = objectToBytes(value, type);
        }
        catch(UTFDataFormatException e){
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE");
        }
        PropertyObject o = new PropertyObject(type, value1);
        initProperties(); // lazy load
        this.properties.put(name, o);
    }

    public void removeProperty(String name) throws PelvibexException, MessageNotWriteableException {

        if ((name==null)||(name.equals(""))){
            throw new IllegalArgumentException("Invalid property name, either name is null or is an empty string");
        }

        if(name.toLowerCase().startsWith("jms_pelvibex"))
            throw new PelvibexException(PelvibexMessage.class,"SET_PROPERTY_FAILURE","PelvibexMessage.setObjectProperty.toBeFilled13");
        if(!writeable) throw new MessageNotWriteableException("Attempt to write to a read-only message");
        if(propertiesCreated) this.properties.remove(name);
    }

    public void setTimeToLive(long timeToLive){
        m_msgTTL=timeToLive;
    }

    public void setDiscardable(boolean value){
        m_isMessageDiscardable=value;
    }

    public void setEncoding(String messageEncoding, boolean bIsEncodingSimilar) {
        if(messageEncoding != null) {
            m_strEncodingFormat = messageEncoding;
            m_bIsEncodingSimilar = bIsEncodingSimilar;
        }
    }

    public void setLargeUTFSupported(boolean m_blargeUTFSupported)
    {
        this.m_blargeUTFSupported = m_blargeUTFSupported;
    }

    /**
     * Set the message properties from a single array of bytes
     */
    public void setHeader(byte[] headerData) throws IOException {
        ByteArrayInputStream inArray = new ByteArrayInputStream(headerData);
        DataInputStream  inStream= new DataInputStream(inArray);

        initProperties();
        _loadTableContents(this.properties,inStream);
    }

    public boolean isReadOnly(){
        return !writeable;
    }

    public void setReadOnly() throws PelvibexException{
	    if(dontSetReadOnly)
		    populateData();
	    else
		    writeable = false;
    }

    public void setAllHeader(byte[] headerData){
    }

    public void setConsumer(IConsumerHelper consumerHelper){
        consumer = consumerHelper;
    }

    public void setMessageType(int messageType) {
        this.m_messageType = (byte) messageType;
    }

    public void setGMSIndex(long gmsIndex){
        m_gmsIndex = gmsIndex;
    }

    /**
     * Returns m_oldGMSIndex which is used for controlled ordering ComInitiator.
     */
    public long getOldGMSIndex() {
        return oldGMSIndex;
    }

    /**
     * Used for controlled ordering for ComInitiator.
     */
    public void setOldGMSIndex(long oldGmsIndex) {
        oldGMSIndex = oldGmsIndex;
        if(oldGMSIndex == -1) {
            m_status &= 0xBFFFFFFF;
        }
    }

    public void setStoreWhenDead(boolean storeWhenDead) throws PelvibexException{
        if(!writeable) throw new PelvibexException(PelvibexMessage.class,"INVALID_MESSAGE_WRITE");
        m_bStoreWhenDead = storeWhenDead;
    }

    public void setNotifyWhenDead(boolean notifyWhenDead) throws PelvibexException {
        if(!writeable) throw new PelvibexException(PelvibexMessage.class,"INVALID_MESSAGE_WRITE");
        m_bNotifyWhenDead = notifyWhenDead;
    }

    public void setCompressionManager(String compressionManagerClassName) throws PelvibexException {
        m_strCompressionManager = compressionManagerClassName;

    }

    public void setCompressionLevel(int compressionLevel){
        m_nCompressionLevel=compressionLevel;
    }

    public void setCompressionStrategy(int compressionStrategy){
        m_nCompressionStrategy = compressionStrategy;
    }

    public void setLMStatusListener(LMStatusListener statusListener, int statusUpdateFrequency){
        this.lmStatusListener = statusListener;
        this.statusUpdateFrequency = statusUpdateFrequency;
    }

    /**
     * Sets the fragment size.This value will determine the size of the buffer used for this message
     */
    public void setFragmentSize(int fragmentSize){
        // internal state
        initLMState();

        this.lmState.setFragmentSize(fragmentSize);
    }

    /**
     * Sets the window size.
     */
    public void setWindowSize(int windowSize){
        // internal state
        initLMState();

        this.lmState.setWindowSize(windowSize);
    }

    /**
     * Sets the time interval for which this message should remain at any intermediate migration event
     */
    public void setRequestTimeoutInterval(long requestTimeoutInterval){
        // internal state
        initLMState();

        this.lmState.setRequestTimeoutInterval(requestTimeoutInterval);
    }

    /**
     * Sets the time interval after which this message to wait for the control messages
     */
    public void setResponseTimeoutInterval(long responseTimeoutInterval){
        // internal state
        initLMState();

        this.lmState.setResponseTimeoutInterval(responseTimeoutInterval);
    }

    /**
     * Sets the size of the message
     * @param messageSize
     */
    public void setMessageSize(long messageSize){
        // internal state
        initLMState();

        this.lmState.setMessageSize(messageSize);
    }

    /**
     * Sets the next fragment to be sent
     */
    public void setNextFragment(long nextFragment){
        // internal state
        initLMState();

        this.lmState.setNextFragment(nextFragment);
    }

    /**
     * Sets the source file
     */
    public void setSourceFile(String sourceFile){
        // internal state
        initLMState();

        lmState.setSourceFile(sourceFile);
    }

    /**
     * Sets resume file
     */
    public void setResumeFile(String resumeFile){
        // internal state
        initLMState();

        lmState.setResumeFile(resumeFile);
    }

    /**
     * Sets the target file to which the large message is saved to
     * @param targetFileName
     */
    public void setTargetFile(String targetFileName){
        // initialize the LM state of this message
        initLMState();

        lmState.setTargetFileName(targetFileName);
    }

    public void setLargeMessageID(String LMID){
        // internal state
        initLMState();

        lmState.setLargeMessageID(LMID);
    }

    /**
     * Sets the large message session for this message
     * @param session The session info
     */
    public void setLMSession(ILMSession session){
        lmSession = session;
    }

    public void setEncoding(String messageEncoding) {
        if(messageEncoding != null) {
            m_strEncodingFormat = messageEncoding;
        }
    }

    /**
     * Set the consumer ID for this messages
     * @see #getConsumer
     */
    public void setConsumerID(int consumerID) {
        this.consumerID = consumerID;
    }

    /***************************************** Miscellaneous methods *******************************/
    public byte[] _encode(String s) throws Exception
    {
        try {
            return s.getBytes(m_strEncodingFormat);
        } catch (Exception e) {
            System.err.println("Warn :: Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
            return s.getBytes();
        }
    }    
    
    public String _decode(byte[] b) throws Exception
    {
        try {
            return new String(b, m_strEncodingFormat);
        } catch (Exception e) {
            System.err.println("Warn :: Unable to create String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
            return new String(b);
        }
    }    
    

    /**
     * Checks for selector matches
     */
    public boolean selectorMatches(MessageSelector selector) {
        try {
	        return selector.isValid(this);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * This Methods returns the messageID for the current message.Otherwise
     * returns a null String.
     */
    public String _getJMSMessageID() throws PelvibexException {
        if(m_bMessageID == null)
            m_bMessageID = buildMessageID();
        return m_bMessageID;
    }

    /**
     * This Methods sets the messageID for the current message to the given
     * String ....of the format "ID:"+msgID.
     */
    public void _setJMSMessageID(String msg_ID) throws PelvibexException {

        if(msg_ID == null || !msg_ID.startsWith("ID:"))
            throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");
        m_bMessageID = msg_ID;
    }


    /**
     * Set the message timestamp
     */
    public void _setJMSTimestamp(long timestamp){
        m_timestamp = timestamp;
    }

    /**
     * Get the message timestamp
     */
    public long _getJMSTimestamp() {
        return m_timestamp;
    }

    /**
     * Get the correlationId of the current message as a String.
     */
    public String _getJMSCorrelationID() {
        return (m_bCorrelationID != null)? new String(m_bCorrelationID):null;
    }

    /**
     * Get the replyTo of the current message as a String.
     */
    public String _getJMSReplyTo() throws PelvibexException {
        return (m_bJMSReplyTo != null)? new String(m_bJMSReplyTo):null;
    }

    /**
     * Returns true if message is marked expired
     */
    public boolean hasExpired() {

        if(expired) return true;

        if(m_expiryTime > 0 && m_expiryTime < System.currentTimeMillis()) expired = true;

        return this.expired;
    }

    /**
     * Removes all properties from the message
     *
     * @exception PelvibexException
     */
    public void clearProperties() throws PelvibexException {

        if(properties == null) return;

        properties.clear();
        writeable = true;
    }

    /**
     * Checks if a property with given name exists
     *
     * @return true if property exists as specified by name
     */
    public boolean propertyExists(String name){
        // property name cannot be null
        if(name == null)
            return false;

        // check if properties table is initialized
        // because we lazily create table on demand
        if(properties == null)
            return false;

        // the header can be empty
        if(properties.size() == 0)
            return false;

        // if all the above negative cases are passed
        return this.properties.containsKey(name);
    }


    public void beginSelection() throws PelvibexException {
    }

    public void endSelection() {
    }



    public void acknowledge() throws JMSException {
        try{
            if (consumer!=null) {
                consumer.acknowledge(this);
            }
        }
        catch (ResourceClosedException e){
            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException(FMQI18Nutil.getL10NMsg(PelvibexMessage.class,"PelvibexMessage.acknowledge.toBeFilled0"));
            ise.initCause(e);
            throw ise;
        }
    }

    /**
     * This flag tells whether a message created has been active part of topic, i.e if this message was
     * created as part of publish and delivered to subscribers.
     */
    public void publishedOnOwningTopic(){
    }

    public void clearBody() throws PelvibexException {
        this.writeable=true;
        this.isMessageCreated = true;
    }

    public void reset() throws PelvibexException{
        // set the message as read-only
        setReadOnly();
        totalBufferSize = 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        PelvibexMessage msg = (PelvibexMessage)super.clone();

        msg.m_status = m_status;

        msg.writeable=true;
        msg.m_strAlgo=this.m_strAlgo;
        msg.m_strKey=this.m_strKey;
        msg.decryptionDone = this.decryptionDone;
        msg.m_counter = this.m_counter;
        msg.m_bIsEncodingSimilar = this.m_bIsEncodingSimilar;
        msg.m_strEncodingFormat = this.m_strEncodingFormat;
        msg.m_blargeUTFSupported=this.m_blargeUTFSupported;

        copyHeaderTo(msg);
        clonePropertiesTable(msg);
        msg.setTopicPublisher(topicPublisher);
        msg.setTopicName(topicName);
        msg.setQueueSender(queueSender);
        msg.setQueueName(queueName);

        return msg;

    }

    public Object fromCacheStream(DataInput input) throws PelvibexException, MessageNotWriteableException {
        return null;
    }

    public void fromStream(DataInput input, int version_or_Status) throws PelvibexException {
        this.version = version_or_Status;

        try {
            byte useUTF_old = 0;
            int consumerID_Wire = 0;

            // read message version from wire
            if(version >= 3667 && version < 3771){
                useUTF_old = input.readByte();
            }

            if (version > 4200) {
                consumerID_Wire = input.readInt();
                consumerID = consumerID_Wire;
            }

            // read all other message headers

            if(getStatus(SET_DELIVERY_MODE))
                m_deliveryMode = input.readByte();
            if(getStatus(SET_EXPIRY_TIME))
                m_expiryTime = input.readLong();
            if(getStatus(SET_REDELIVERED))
                m_bRedelivered = input.readBoolean();
            if(getStatus(SET_GMSINDEX))
                m_gmsIndex = input.readLong();
            if (version>4420 && getStatus(SET_ENABLE_OLD_GMS_INDEX)) {
                oldGMSIndex = input.readLong();
            }
            if(getStatus(SET_MESSAGE_PRIORITY))
                m_priority = input.readByte();
            if(getStatus(SET_TIMESTAMP))
                m_timestamp = input.readLong();
            if(getStatus(SET_CLIENTID)){
                int l = input.readInt();
                m_bClientID = new byte[l];
                input.readFully(m_bClientID);
            }
            if(getStatus(SET_JMSX_CLIENTID)){
                int l = input.readInt();
                m_bJMSX_ClientID = new byte[l];
                input.readFully(m_bJMSX_ClientID);
            }
            if(getStatus(SET_MESSAGEID)){
                m_token = input.readInt();
                m_conID = input.readLong();
                m_counter = input.readInt();
            }
            if(getStatus(SET_CORRELATIONID)){
                int l = input.readInt();
                m_bCorrelationID = new byte[l];
                input.readFully(m_bCorrelationID);
            }
            if(getStatus(SET_JMSREPLYTO)){
                int l = input.readInt();
                m_bJMSReplyTo = new byte[l];
                input.readFully(m_bJMSReplyTo);
            }
            if(getStatus(SET_TYPE)){
                int l = input.readInt();
                m_bJMSType = new byte[l];
                input.readFully(m_bJMSType);
            }
            if(getStatus(SET_STORE_DEAD))
                m_bStoreWhenDead = input.readBoolean();
            if(getStatus(SET_STORE_NOTIFY))
                m_bNotifyWhenDead = input.readBoolean();

            if(useUTF_old == 1){
                if(getStatus(SET_ENABLE_MESSAGE_ID))
                    m_bEnableMessageID = input.readBoolean();
            }else{
                if(getStatus(SET_ENABLE_MESSAGE_ID))
                    m_bEnableMessageID = input.readBoolean();
            }
            if(useUTF_old == 1 && version >= 3366){
                if(m_bEnableMessageID)
                    m_counter = input.readInt();
            }else if(version >= 3366 && m_bEnableMessageID)
                m_counter = input.readInt();
            if(version >= 4300 && getStatus(SET_ENABLE_MESSAGE_TIMESTAMP))
                m_bEnableMessageTimestamp = input.readBoolean();
            if(getStatus(SET_TIME_TO_LIVE))
                m_msgTTL = input.readLong();

            if(getStatus(SET_HIERARCHICAL)){
                m_isHierarchical = input.readBoolean();
                if(m_isHierarchical)
                    m_strHierarchicalName = input.readUTF();
            }
            if(version >= 4002 && getStatus(SET_ENCODING)){
                m_strEncodingFormat = input.readUTF();
            }

            if (version > 2239) {
                if (getStatus(SET_PROPERTIES_SIZE)) {
                    // lazy load properties
                    initProperties();
                    if(version < 3771){
                        // skip the total size of the properties
                        input.readInt();
                    }
                    _loadTableContents(this.properties, input);
                }
            }else {
                // lazy load properties
                initProperties();
                if(version < 3771){
                    // skip the total size of the properties
                    input.readInt();
                }
                _loadTableContents(this.properties, input);
            }

            // for compression related stuff
            if(version > 3466){
                if( getStatus(SET_ENCRYPTION)) {
                    if(getStatus(SET_ENCRYPTION_ALGO))
                        m_strAlgo = input.readUTF();
                    if(getStatus(SET_ENCRYPTION_KEY))
                        m_strKey = input.readUTF();
                }
                if(getStatus(SET_COMPRESSION_MANAGER))
                    m_strCompressionManager = input.readUTF();
                if(getStatus(SET_COMPRESSION_LEVEL))
                    m_nCompressionLevel = input.readInt();
                if(getStatus(SET_COMPRESSION_STRATEGY))
                    m_nCompressionStrategy = input.readInt();
                if(version > 4200 && getStatus(SET_DISCARDABLE))
                    m_isMessageDiscardable = input.readBoolean();
                if(version > 3567 && version < 4002 && getStatus(SET_ENCODING)){
                    m_strEncodingFormat = input.readUTF();

                }
            }

            // for PelvibexMessage, skip the body length; the body is not read from the stream
            if (m_messageType == PelvibexMessageConstants.Message){
                input.readInt();
            }

        }
        catch(IOException e) {
            throw new PelvibexException(PelvibexMessage.class,"OBJECT_READ_FAILURE",e);
        }
        catch(Exception e) {
            throw new PelvibexException(e);
        }
        catch(Throwable e) {
            throw new PelvibexException(e);
        }
    }

    /**
     * Same as fromStream, but configuration specific for prime/quorum servers
     *
     * This MUST not be used for non prime/quorum servers
     */
    public void fromCSPStream(DataInput input) throws PelvibexException {
        try {
            // read all other message headers
            if(getStatus(SET_DELIVERY_MODE))
                this.m_deliveryMode = input.readByte();
            if(getStatus(SET_EXPIRY_TIME)){
                this.m_expiryTime = input.readLong();
                checkCSPExpiry();
            }
            if(getStatus(SET_REDELIVERED))
                this.m_bRedelivered = input.readBoolean();
            if(getStatus(SET_GMSINDEX))
                this.m_gmsIndex = input.readLong();
            if(getStatus(SET_MESSAGE_PRIORITY))
                this.m_priority = input.readByte();
            if(getStatus(SET_TIMESTAMP))
                this.m_timestamp = input.readLong();
            if(getStatus(SET_CLIENTID)){
                int l = input.readInt();
                m_bClientID = new byte[l];
                input.readFully(m_bClientID);
            }
            if(getStatus(SET_JMSX_CLIENTID)){
                int l = input.readInt();
                m_bJMSX_ClientID = new byte[l];
                input.readFully(m_bJMSX_ClientID);
            }
            if(getStatus(SET_CORRELATIONID)){
                int l = input.readInt();
                m_bCorrelationID = new byte[l];
                input.readFully(m_bCorrelationID);
            }
            if(getStatus(SET_JMSREPLYTO)){
                int l = input.readInt();
                m_bJMSReplyTo = new byte[l];
                input.readFully(m_bJMSReplyTo);
            }
            if(getStatus(SET_TYPE)){
                int l = input.readInt();
                m_bJMSType = new byte[l];
                input.readFully(m_bJMSType);
            }
            if(getStatus(SET_STORE_DEAD))
                m_bStoreWhenDead = input.readBoolean();
            if(getStatus(SET_STORE_NOTIFY))
                m_bNotifyWhenDead = input.readBoolean();
            if(getStatus(SET_ENABLE_MESSAGE_ID)){
                m_bEnableMessageID = input.readBoolean();
            }
            version = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;
            if(version >= 3366 && m_bEnableMessageID)
                m_counter = input.readInt();
            if (version >= 4300){
                if(getStatus(SET_ENABLE_MESSAGE_TIMESTAMP)) m_bEnableMessageTimestamp = input.readBoolean();
            }
            if(getStatus(SET_TIME_TO_LIVE))
                m_msgTTL = input.readLong();
            if (version > 3567) {
                String encoding = input.readUTF();
                if(encoding != null) m_strEncodingFormat = encoding;
            }

            if(version > 4200 && getStatus(SET_DISCARDABLE))
                m_isMessageDiscardable = input.readBoolean();

            if (getStatus(SET_PROPERTIES_SIZE)) {
                input.readInt(); // length of properties
                // lazy load properties
                initProperties();
                _loadTableContents(this.properties, input);
            }

            // skip the body length; the body is not read from the stream
            if (m_messageType == PelvibexMessageConstants.Message) {
                input.readInt();
            }

        } catch(IOException e){
            throw new PelvibexException(PelvibexMessage.class,"OBJECT_READ_FAILURE");
        } catch(Exception e) {
            throw new PelvibexException(e);
        }
    }

    public synchronized void toStream(DataOutput output,int version_or_Status) throws PelvibexException {

        try {

            this.version = version_or_Status;

            // to keep properties size updated
            if(properties != null)
                this.m_nPropsSize = properties.size();

            // to set the header bits explicitly
            setStatus();

            output.writeInt(m_status);
            // write message type
            if(getStatus(SET_MESSAGE_TYPE))
                output.writeByte(m_messageType);

            // marker byte expected by readers of these protocol versions
            if(version >= 3667 && version<3771)
                output.writeByte(2);

            if (version > 4200) {
                output.writeInt(this.consumerID);
            }

            // write all other message headers
            if(getStatus(SET_DELIVERY_MODE))
                output.writeByte(m_deliveryMode);
            if(getStatus(SET_EXPIRY_TIME))
                output.writeLong(m_expiryTime);
            if(getStatus(SET_REDELIVERED))
                output.writeBoolean(m_bRedelivered);
            if(getStatus(SET_GMSINDEX))
                output.writeLong(m_gmsIndex);
            if (version>4420 && getStatus(SET_ENABLE_OLD_GMS_INDEX)) {
                output.writeLong(oldGMSIndex);
            }
            if(getStatus(SET_MESSAGE_PRIORITY))
                output.writeByte(m_priority);
            if(getStatus(SET_TIMESTAMP))
                output.writeLong(m_timestamp);
            if(getStatus(SET_CLIENTID)){
                output.writeInt(m_bClientID.length);
                output.write(m_bClientID);
            }
            if(getStatus(SET_JMSX_CLIENTID)){
                output.writeInt(m_bJMSX_ClientID.length);
                output.write(m_bJMSX_ClientID);
            }
            if(getStatus(SET_MESSAGEID)){
                output.writeInt(this.m_token);
                output.writeLong(this.m_conID);
                output.writeInt(this.m_counter);
            }
            if(getStatus(SET_CORRELATIONID)){
                output.writeInt(m_bCorrelationID.length);
                output.write(m_bCorrelationID);
            }

            if(getStatus(SET_JMSREPLYTO)){
                if(jmsReplyTo != null)
                    m_bJMSReplyTo = destinationToBytes(jmsReplyTo);

                output.writeInt(m_bJMSReplyTo.length);
                output.write(m_bJMSReplyTo);
            }

            if(getStatus(SET_TYPE)){
                output.writeInt(m_bJMSType.length);
                output.write(m_bJMSType);
            }
            if(getStatus(SET_STORE_DEAD))
                output.writeBoolean(m_bStoreWhenDead);
            if(getStatus(SET_STORE_NOTIFY))
                output.writeBoolean(m_bNotifyWhenDead);

            if(version >= 3771){
                if(getStatus(SET_ENABLE_MESSAGE_ID))
                    output.writeBoolean(m_bEnableMessageID);
            }

            if(version >= 3366 && m_bEnableMessageID)
                output.writeInt(m_counter);
            if (version >= 4300 && getStatus(SET_ENABLE_MESSAGE_TIMESTAMP)) {
                output.writeBoolean(m_bEnableMessageTimestamp);
            }
            if(getStatus(SET_TIME_TO_LIVE))
                output.writeLong(m_msgTTL);

            if(version > 3574){
                if(getStatus(SET_HIERARCHICAL)) {
                    output.writeBoolean(m_isHierarchical);
                    if(m_isHierarchical)
                        output.writeUTF(m_strHierarchicalName);
                }
            }
            if(version >= 4002)
                if(getStatus(SET_ENCODING))
                    output.writeUTF(m_strEncodingFormat);
            if (version > 2239) {
                if (getStatus(SET_PROPERTIES_SIZE)) {
		            RecyclableBufferedObjectOutputStream os = RecyclableBufferedObjectOutputStream.getObject();
		            _dumpTableContents(this.properties, os);
		            os.copyTo(output);
                }
            }else {
		        RecyclableBufferedObjectOutputStream os = RecyclableBufferedObjectOutputStream.getObject();
		        _dumpTableContents(this.properties, os);
		        os.copyTo(output);
            }

            // for compression related stuff
            if(version > 3466){
                if( getStatus(SET_ENCRYPTION)) {
                    if(getStatus(SET_ENCRYPTION_ALGO))
                        output.writeUTF(m_strAlgo);
                    if(getStatus(SET_ENCRYPTION_KEY))
                        output.writeUTF(m_strKey);
                }
                if(getStatus(SET_COMPRESSION_MANAGER))
                    output.writeUTF(m_strCompressionManager);
                if(getStatus(SET_COMPRESSION_LEVEL))
                    output.writeInt(m_nCompressionLevel);
                if(getStatus(SET_COMPRESSION_STRATEGY))
                    output.writeInt(m_nCompressionStrategy);
                if(version > 4200 && getStatus(SET_DISCARDABLE))
                    output.writeBoolean(m_isMessageDiscardable);

                if(version > 3567 && version < 4002)
                    if(getStatus(SET_ENCODING))
                        output.writeUTF(m_strEncodingFormat);
            }

            // for PelvibexMessage, write an empty body length
            if (m_messageType == PelvibexMessageConstants.Message){
                output.writeInt(0);
            }
        }
        catch(IOException e) {
            throw new PelvibexException("Unable to write object to OutputStream",e);
        }

    }

    public byte[] toByteArray() throws PelvibexException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
	    toStream(new DataOutputStream(out),IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
        return out.toByteArray();
    }

    public void fromByteArray(byte[] msgBytes) throws PelvibexException{
        throw new PelvibexException("Unsupported method Exception");

    }

    /**
     * Same as toStream, but configuration specific for prime/quorum servers
     */
    public void toCSPStream(DataOutput output) throws PelvibexException{

        try {
            // to keep properties size updated
            if(properties != null)
                this.m_nPropsSize = properties.size();

            // to set the header bits explicitly
            setStatus();

            output.writeInt(m_status);
            // write message type
            if(getStatus(SET_MESSAGE_TYPE))
                output.writeByte(m_messageType);


            // write all other message headers
            if(getStatus(SET_DELIVERY_MODE))
                output.writeByte(m_deliveryMode);

            if(getStatus(SET_EXPIRY_TIME)){
                if(m_expiryTime == 0)
                    output.writeLong(m_expiryTime);
                else{
                    long currentTime = System.currentTimeMillis();
                    output.writeLong(m_expiryTime + currentTime) ;
                }
            }
            if(getStatus(SET_REDELIVERED))
                output.writeBoolean(m_bRedelivered);
            if(getStatus(SET_GMSINDEX))
                output.writeLong(m_gmsIndex);

            if(getStatus(SET_MESSAGE_PRIORITY))
                output.writeByte(m_priority);
            if(getStatus(SET_TIMESTAMP))
                output.writeLong(m_timestamp);
            if(getStatus(SET_CLIENTID)){
                output.writeInt(m_bClientID.length);
                output.write(m_bClientID);
            }
            if(getStatus(SET_JMSX_CLIENTID)){
                output.writeInt(m_bJMSX_ClientID.length);
                output.write(m_bJMSX_ClientID);
            }
            if(getStatus(SET_CORRELATIONID)){
                output.writeInt(m_bCorrelationID.length);
                output.write(m_bCorrelationID);
            }

            if(getStatus(SET_JMSREPLYTO)){
                if(jmsReplyTo != null)
                    m_bJMSReplyTo = destinationToBytes(jmsReplyTo);

                output.writeInt(m_bJMSReplyTo.length);
                output.write(m_bJMSReplyTo);
            }

            if(getStatus(SET_TYPE)){
                output.writeInt(m_bJMSType.length);
                output.write(m_bJMSType);
            }
            if(getStatus(SET_STORE_DEAD))
                output.writeBoolean(m_bStoreWhenDead);
            if(getStatus(SET_STORE_NOTIFY))
                output.writeBoolean(m_bNotifyWhenDead);

            if(getStatus(SET_ENABLE_MESSAGE_ID))
                output.writeBoolean(m_bEnableMessageID);

            version = IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT;

            if(version >= 3366 && m_bEnableMessageID)
                output.writeInt(m_counter);
            if (version>=4300 && getStatus(SET_ENABLE_MESSAGE_TIMESTAMP)) {
                output.writeBoolean(m_bEnableMessageTimestamp);
            }
            if(getStatus(SET_TIME_TO_LIVE))
                output.writeLong(m_msgTTL);

            if (version > 3567)
                output.writeUTF(m_strEncodingFormat);

            if(version > 4200 && getStatus(SET_DISCARDABLE))
                output.writeBoolean(m_isMessageDiscardable);

            if (version > 2239) {
                if (getStatus(SET_PROPERTIES_SIZE)) {
                    RecyclableBufferedObjectOutputStream os = RecyclableBufferedObjectOutputStream.getObject();
                    _dumpTableContents(this.properties, os);
                    output.writeInt(os.getLength());
                    os.copyTo(output);
                }
            }else {
                RecyclableBufferedObjectOutputStream os = RecyclableBufferedObjectOutputStream.getObject();
                _dumpTableContents(this.properties, os);
                output.writeInt(os.getLength());
                os.copyTo(output);
            }

            // for PrimeServer/QuorumServer write PelvibexMessage without data
            if (m_messageType == PelvibexMessageConstants.Message){
                output.writeInt(0);
            }
        }
        catch(IOException e) {
            throw new PelvibexException(PelvibexMessage.class,"OBJECT_WRITE_FAILURE");
        }
    }

    public void delete(){

    }

    public boolean recover(){
        recoverRequested = true;
        return true;
    }

    public boolean checkRecover(){
        if(!recoverRequested)
            return true;

        boolean returnVal = true;
        try{
            this.setJMSRedelivered(true);
            isRolledBack = true;
            reset();
        }
        catch(PelvibexException e){
            returnVal = false;
        }
        finally{
            recoverRequested = false;
        }
        return returnVal;
    }

    /**
     * Fill the body of this message with that of the message passed
     *
     * @param message @see javax.jms.Message
     */
    public void fillInMessageBody(Message message) throws PelvibexException {
    }

    /**
     * Fill the header of this message with that of the message passed
     *
     * @param message @see javax.jms.Message
     */
    public void fillInHeader(Message message) {

        try {
            String correlationID = message.getJMSCorrelationID();
            if(correlationID != null)
                this.setJMSCorrelationID(correlationID);
        } catch(JMSException e) {}
        try {
            this.setJMSDeliveryMode(message.getJMSDeliveryMode());
        } catch(JMSException e) {}
        try {
            Destination destn = message.getJMSDestination();
            if(destn != null)
                this.setJMSDestination(destn);
        } catch(JMSException e) {}
        try {
            this.setJMSExpiration(message.getJMSExpiration());
        } catch(JMSException e) {}
        try {
            this.setJMSPriority(message.getJMSPriority());
        } catch(JMSException e) {}
        try {
            this.setJMSRedelivered(message.getJMSRedelivered());
        } catch(JMSException e) {}
        try {
            Destination correlationReplyTo = message.getJMSReplyTo();
            if(correlationReplyTo != null)
                this.setJMSReplyTo(correlationReplyTo);
        } catch(JMSException e) {}
        try {
            this.setJMSTimestamp(message.getJMSTimestamp());
        } catch(JMSException e) {}
        try {
            String type = message.getJMSType();
            if(type != null)
                this.setJMSType(type);
        } catch(JMSException e) {}
    }

    /**
     * Copy the message property values to this message
     *
     * @param message the message passed <X>
     */
    public void fillInProperties(Message message)throws PelvibexException {
        try {
            Enumeration enumeration = message. getPropertyNames() ;
            while(enumeration.hasMoreElements()) {
                String propName = (String)enumeration.nextElement() ;
                Object obj = message.getObjectProperty(propName) ;
                if(obj instanceof Boolean)
                    setBooleanProperty(propName, ((Boolean)obj).booleanValue()) ;
                else if(obj instanceof Byte)
                    setByteProperty(propName, ((Byte)obj).byteValue()) ;
                else if(obj instanceof Short)
                    setShortProperty(propName, ((Short)obj).shortValue()) ;
                else if(obj instanceof Integer)
                    setIntProperty(propName, ((Integer)obj).intValue()) ;
                else if(obj instanceof Long)
                    setLongProperty(propName, ((Long)obj).longValue()) ;
                else if(obj instanceof Float)
                    setFloatProperty(propName, ((Float)obj).floatValue()) ;
                else if(obj instanceof Double)
                    setDoubleProperty(propName, ((Double)obj).doubleValue()) ;
                else if(obj instanceof String)
                    setStringProperty(propName, (String)obj) ;
                else if(obj instanceof Serializable)
                    setObjectProperty(propName, obj) ;
            }
        } catch(JMSException e) {
            throw new PelvibexException(PelvibexMessage.class,"MESSAGE_CONVERSION_FAILURE","PelvibexMessage.fillInProperties.toBeFilled14");
        }
    }

    public void resetCompressionStatus() {
        this.isCompressionDone = false;
    }

    public void resetEncryptionStatus() {
        this.decryptionDone = false;
    }

    public void enableEncryption() throws PelvibexException {
        try {
            this.setBooleanProperty("JMSX_IsMessageEncrypted", true);
        } catch(JMSException e) {
            throw new PelvibexException(PelvibexMessage.class,"UNABLE_TO_ENCRYPT","PelvibexMessage.enableEncryption.toBeFilled15");
        }
    }

    public void enableEncryption(boolean enableEncryption) throws PelvibexException {
        try {
            this.setBooleanProperty("JMSX_IsMessageEncrypted", enableEncryption);
        } catch(JMSException e) {
            throw new PelvibexException(PelvibexMessage.class,"UNABLE_TO_ENCRYPT","PelvibexMessage.enableEncryption.toBeFilled16");
        }
    }

    public void enableEncryption(String algo, String key) throws PelvibexException {
        if(algo != null && key != null){
            m_strAlgo = algo;
            m_strKey = key;
            if(!m_strAlgo.equalsIgnoreCase("DES") && !m_strAlgo.equalsIgnoreCase("AES")) throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexMessage.enableEncryption.toBeFilled18", m_strAlgo);
            enableEncryption();
        }
        else
            throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexMessage.enableEncryption.toBeFilled17");
    }

    public void disableEncryption() throws JMSException {
        if(properties!=null)
        this.properties.remove("JMSX_IsMessageEncrypted");
    }

    public void decrypt() throws PelvibexException {
        decrypt(m_strAlgo, m_strKey);
    }

    public void decrypt(String algo, String key) throws PelvibexException {
    }

    public void enableCompression() throws PelvibexException {
        try{
            this.setBooleanProperty("JMSX_IsMessageCompressed", true);
            if(m_nCompressionLevel!=IPelvibexConstants.DEFAULT_COMPRESSION)
                this.setIntProperty("JMSX_MessageCompressionLevel", m_nCompressionLevel);
            if(m_nCompressionStrategy!=IPelvibexConstants.DEFAULT_STRATEGY)
                this.setIntProperty("JMSX_MessageCompressionStrategy", m_nCompressionStrategy);
        }
        catch(JMSException e){
            throw new PelvibexException(PelvibexMessage.class,"UNABLE_TO_ENABLE_COMPRESSION","PelvibexMessage.enableCompression.toBeFilled19");
        }
    }

    public void enableCompression(int level, int strategy) throws PelvibexException {
        setCompressionLevel(level);
        setCompressionStrategy(strategy);
        enableCompression();
    }

    public byte _getMessageStatus(){
        return this.messageStatusByte;
    }

    public void _setMessageStatus(byte status){
        this.messageStatusByte = status;
    }

    /**
     * Persists a large message to disk within a JMS transaction.
     *
     * @param filePath path name of the file where the large message is to be saved
     * @param transacted  true if this method is called within a transaction
     * @throws PelvibexException
     */
    public void saveTo(String filePath, boolean transacted) throws PelvibexException {
        if ( !propertyExists("JMSX_LM_PATH") )
            throw new PelvibexException(PelvibexMessage.class,"LM_UNABLE_TO_SAVETO_FILE","PelvibexMessage.saveTo.toBeFilled20",filePath);

        setTargetFile(filePath);

        lmSession.startLMReceive(this, false, transacted);
    }


    /**
     * Resumes to save a large message to disk within a JMS transaction.
     *
     * @param transacted  true if this method is called within a transaction
     * @throws PelvibexException
     */
    public void resumeSaveTo(boolean transacted) throws PelvibexException {
        lmSession.startLMReceive(this, true, transacted);
    }

    public void resumeSend() throws PelvibexException{
        try {
            boolean sendStatus = true;
            if(lmState != null){
                if(lmState.getConsumerCount() == 1)
                    sendStatus = false;

                // start the session to resume the send of this large message
                lmSession.startLMSend(this, sendStatus);
            }

        }
        catch(JMSException e){
            throw new PelvibexException(PelvibexMessage.class,"LM_UNABLE_TO_RESUME_SEND","",lmState.getLargeMessageID(), e);
        }
    }

    /**
     * Cancels statement by stopping the send/receive of this large message and closes the corresponding session
     * @throws PelvibexException
     */
    public void cancelAllTransfers() throws PelvibexException {
	    if(lmSession == null)
	    	throw new PelvibexException(PelvibexMessage.class,"LM_TRANSFER_NOT_STARTED");

        if(lmTransfers == null)return;

        // close all the transfer threads and clear the table that
        // contains the references to them
        Enumeration transfers = lmTransfers.elements();
        while(transfers.hasMoreElements())
            ((ILMTransferThread)transfers.nextElement()).stopTransfer(true);
        lmTransfers.clear();


        // close all the streams and file descriptors
        // that are used for this operation
        lmState.closeTransfer();
    }
    /**
     * Cancels statement by stopping the send/receive of this large message to a given consumer and closes the corresponding session
     * @throws PelvibexException
     */
    public void cancelTransfer(int consumerID) throws PelvibexException {

	if(lmSession == null)
	    throw new PelvibexException(PelvibexMessage.class,"LM_TRANSFER_NOT_STARTED");

        if(lmTransfers != null){
            ILMTransferThread thread = (ILMTransferThread) lmTransfers.get(consumerID);
            if(thread != null)
                thread.stopTransfer(true);

            // remove from the table
            lmTransfers.remove(consumerID);

            // Close the transfer only if all the threads in the LM transfer
            // have been closed
            if(lmTransfers.isEmpty() && lmState != null)
                this.lmState.closeTransfer();
        }
    }

    /**
     * Suspends statement by stopping the send/receive of this large message and returns with out closing the corresponding
     * session leaving the large message in a state so that it can be resumed when required.
     * @throws PelvibexException
     */
    public void suspendAllTransfers() throws PelvibexException {

	    if(lmSession == null)
	    	throw new PelvibexException(PelvibexMessage.class,"LM_TRANSFER_NOT_STARTED");

        if(lmTransfers == null)	return;
        Enumeration transfers = lmTransfers.elements();
        while(transfers.hasMoreElements())
            ((ILMTransferThread)transfers.nextElement()).stopTransfer(false);
        lmTransfers.clear();
    }

    /**
     * Suspends statement by stopping the send/receive of this large message to a given consumer and returns with out closing the corresponding
     * session leaving the large message in a state so that it can be resumed when required.
     * @throws PelvibexException
     */
    public void suspendTransfer(int consumerID) throws PelvibexException{
    	if(lmSession == null)
	    throw new PelvibexException(PelvibexMessage.class,"LM_TRANSFER_NOT_STARTED");

	if(lmTransfers == null)return;
	ILMTransferThread thread = (ILMTransferThread)lmTransfers.get(consumerID);
	if(thread != null)
	    thread.stopTransfer(false);
	lmTransfers.remove(consumerID);
    }


    /**
     * Raise an event for a message to update its status
     * @param status the new status
     * @param error the cause for the stattus of this message
     */
    public void raiseLMStatus(LMTransferStatus status, PelvibexException error){
        lmTransferStatus = status;
        if(lmStatusListener != null)
            lmStatusListener.onLMStatus(status, error);
    }

    /**
     * Registers a large message send/receive thread that gives progress on this large message
     * @param lmThread the large message send/receive thread
     */
    public void registerLMThread(ILMTransferThread lmThread){
        // internal state
        initLMState();

        lmTransfers.put(lmThread.getConsumerID(), lmThread);
    }

    /**
     * Unregisters a large message send/receive thread that gives progress on this large message
     */
    public void unregisterLMThread(int consumerID){
        if(lmTransfers == null) return;
        lmTransfers.remove(consumerID);
    }

    /*************************************** String methods ***********************************/
    /**
     * Return a string representation of the PelvibexMessage. <p>
     */
    @Override
    public String toString(){
        StringBuffer result = new StringBuffer();

        String throwable = null;
        try{

            Destination dest=getJMSDestination();
            if(dest!=null){
                result.append("Destination=").append(dest).append(",").append(" ");
            }

            String cId=getJMSCorrelationID();
            if(cId!=null){
                result.append("CorelationID=").append(cId).append(",").append(" ");
            }
            String msgType=getJMSType();
            if (msgType!=null)
                result.append("MsgType=").append(msgType).append(",").append(" ");
            String msgID=getJMSMessageID();
            if(msgID!=null){
                result.append("MessageId=").append(msgID).append(", ");
            }

            result.append("GMSIndex=").append(getGMSIndex()).append(",").append(" ");

            int delmode=getJMSDeliveryMode();
            result.append("DeliveryMode=").append(delmode).append(",").append(" ");

            int priority=getJMSPriority();
            result.append("Priority=").append(priority).append(",").append(" ");

            long expiration=getJMSExpiration();
            result.append("Expiration=").append(expiration).append(",").append(" ");

            boolean isRedelivered=getJMSRedelivered();
            result.append("Redelivered=").append(isRedelivered).append(",").append(" ");

            long ts=getJMSTimestamp();
            result.append("TimeStamp=").append(ts).append(",").append(" ");

            Destination replyto=getJMSReplyTo();
            if(replyto!=null){
                result.append("RepyTo=").append(replyto).append(",").append(" ");
            }
        }
        catch(Exception e){
            throwable=e+"";
            result.append(throwable);
        }

        if(this.properties == null) return result.toString();

        Enumeration keys = this.properties.keys();

        try{
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                PropertyObject propertyObject = (PropertyObject) properties.get(key);
                if(propertyObject == null) continue ;
                else
                    result.append(key + "=" + propertyObject.toString(m_strEncodingFormat) + ", ");
            }
        }catch(Exception e){
            result.append(e);
        }

        return result.toString();
    }

    // private methods ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * Get the byte for the object type
     */
    protected byte _checkObjectType(Object  o){
        // do a null and basic
        byte retVal = -1;

        if(o == null){
            retVal = BasicClassTypes.NullObjIndex;
            return retVal;
        }

        Class objectClass = o.getClass();

        if(objectClass == BasicClassTypes.BYTE_TYPE )
            retVal =  BasicClassTypes.ByteIndex ;
        else if( objectClass  ==  BasicClassTypes.SHORT_TYPE )
            retVal = BasicClassTypes.ShortIndex ;
        else if( objectClass == BasicClassTypes.INT_TYPE )
            retVal =  BasicClassTypes.IntIndex ;
        else if( objectClass ==  BasicClassTypes.FLOAT_TYPE )
            retVal =  BasicClassTypes.FloatIndex ;
        else if( objectClass == BasicClassTypes.DOUBLE_TYPE )
            retVal =  BasicClassTypes.DoubleIndex ;
        else if( objectClass == BasicClassTypes.LONG_TYPE )
            retVal =  BasicClassTypes.LongIndex ;
        else if( objectClass == BasicClassTypes.BYTE_ARRAY_TYPE )
            retVal =  BasicClassTypes.ByteArrayIndex ;
        else if( objectClass  ==	BasicClassTypes.STRING_TYPE )
            retVal =  BasicClassTypes.StringIndex ;
        else if( objectClass ==	BasicClassTypes.BOOL_TYPE )
            retVal =  BasicClassTypes.BoolIndex ;
        else if( objectClass ==	BasicClassTypes.CHAR_TYPE )
            retVal =  BasicClassTypes.CharIndex ;
        else if(o instanceof java.io.Serializable)
            retVal =  BasicClassTypes.AnySerializableIndex ;

        return retVal;
    }

    /**
     * Create Object value as a Object for the value with property type
     */
    protected Object _createObject(byte[] value, byte byteType, ClassLoader in_classloader)throws JMSException {

        Object result;
        if(value == null) return null;
        switch(byteType){
            case BasicClassTypes.BoolIndex :
                result =  new Boolean(Converter.bytesToBoolean(value, 0));
                break;
            case BasicClassTypes.ByteIndex :
                result = new Byte(Converter.bytesToByte(value, 0));
                break;
            case BasicClassTypes.ShortIndex :
                result = new Short(Converter.bytesToShort(value, 0));
                break;
            case BasicClassTypes.IntIndex :
                result = new Integer(Converter.bytesToInt(value,0));
                break;
            case BasicClassTypes.LongIndex :
                result = new Long(Converter.bytesToLong(value, 0));
                break;
            case BasicClassTypes.FloatIndex :
                result =new Float(Converter.bytesToFloat(value, 0));
                break;
            case BasicClassTypes.DoubleIndex :
                result = new Double(Converter.bytesToDouble(value, 0));
                break;
            case BasicClassTypes.StringIndex :
                try {
                    return new String(value, m_strEncodingFormat);
                } catch (UnsupportedEncodingException e) {
                    System.err.println("Warn :: Unable to create String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
                    return new String(value);
                }
            case BasicClassTypes.CharIndex :
                result = new Character(Converter.bytesToChar(value, 0));
                break;
            case BasicClassTypes.ByteArrayIndex :
                result = value;
                break;
            case BasicClassTypes.AnySerializableIndex : {
                try{
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(value);
                    ObjectInputStream stream = null;
                    if(in_classloader==null)
                        stream = new ObjectInputStream(byteArrayInputStream);
                    else
                        stream = new ObjectInputStreamWithClassLoader(byteArrayInputStream,in_classloader);
                    return stream.readObject();
                }
                catch(ClassNotFoundException e){
                    // a class that cannot be found is reported as a conversion failure
                    throw new PelvibexException(PelvibexMessage.class,"INVALID_PROPERTY_CONVERSION", e);
                }
                catch(IOException fe){
                    throw new PelvibexException(PelvibexMessage.class,"INVALID_PROPERTY_CONVERSION", fe);
                }
            }
            case BasicClassTypes.NullObjIndex :
                return null;

            default : {
                result = null;
            }
        }
        return result;
    }

    /**
     * Calculates size of this message object. This can help dequeue engine to allot buffers.
     * Properties are considered as they cannot be re-populated until setting type for the message
     * @return an approximate size of this message in bytes (without buffering)
     */
    protected int calculateSize(){
        int size = 0;

        if(properties != null)
            size += sizeOfTable(properties);

        return size;
    }

    /**
     * Create byte array value for the object value with object type
     */
    protected byte[] objectToBytes(Object value, byte type) throws UTFDataFormatException {

        byte[] retVal=null;
        switch(type){
            case BasicClassTypes.NullObjIndex:
                retVal = new byte[0];
                break;
            case BasicClassTypes.BoolIndex:
                retVal = new byte[1];
                Converter.booleanToBytes((Boolean)value, retVal, 0);
                break;
            case BasicClassTypes.ByteIndex:
                retVal = new byte[1];
                Converter.byteToBytes((Byte)value, retVal, 0);
                break;
            case BasicClassTypes.ShortIndex:
                retVal =new byte[2];
                Converter.shortToBytes((Short)value, retVal, 0);
                break;
            case BasicClassTypes.IntIndex:
                retVal = new byte[4];
                Converter.intToBytes((Integer)value, retVal, 0);
                break;
            case BasicClassTypes.LongIndex:
                retVal = new byte[8];
                Converter.longToBytes((Long)value, retVal, 0);
                break;
            case BasicClassTypes.FloatIndex:
                retVal = new byte[4];
                Converter.floatToBytes((Float)value, retVal, 0);
                break;
            case BasicClassTypes.DoubleIndex:
                retVal = new byte[8];
                Converter.doubleToBytes((Double)value, retVal, 0);
                break;
            case BasicClassTypes.CharIndex:
                retVal = new byte[2];
                Converter.charToBytes((Character)value, retVal, 0);
                break;
            case BasicClassTypes.StringIndex:
                try {
                    retVal = ((String)value).getBytes(m_strEncodingFormat);
                } catch (Exception e) {
                    System.err.println("Warn :: Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
                    retVal = ((String)value).getBytes();
                }
                break;
            case BasicClassTypes.AnySerializableIndex:
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    ObjectOutputStream stream = new ObjectOutputStream(byteArrayOutputStream);
                    stream.writeObject(value);
                    return byteArrayOutputStream.toByteArray();
                }
                catch(IOException e) {
                    UTFDataFormatException exception = new UTFDataFormatException("Exception occured while coverting object to byte array");
                    exception.initCause(e);
                    throw exception;
                }
            case BasicClassTypes.ByteArrayIndex:
                retVal = (byte[])value;
                break;
            default:
                retVal = null;
        }
        return retVal;
    }


    void setCompressionRatio(float ratio) {
        this.compressionRatio = ratio;
    }

    void _dumpTableContents(Hashtable table, DataOutput os) throws IOException {
        if(table == null) return;

        int totalEntries = table.size();
        Enumeration keyEnums = table.keys();

        os.writeInt(totalEntries);
        for(int i=0; i<totalEntries; i++){
            String key = (String)keyEnums.nextElement();

            byte[] tmp;

            try {
                tmp = key.getBytes(m_strEncodingFormat);
            } catch (UnsupportedEncodingException e) {
                System.err.println("Warn :: Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
                tmp = key.getBytes();
            }

            os.writeInt(tmp.length);
            os.write(tmp);

            PropertyObject obj = (PropertyObject)table.get(key);

            byte type = obj.getType() ;
            os.writeByte(type) ;
            // writing the length of the string
            if(type == BasicClassTypes.StringIndex){
                if(m_blargeUTFSupported){
                    if(version > 3466) os.writeInt(obj.value.length);
                    else os.writeShort(obj.value.length);
                }else os.writeShort(obj.value.length);
            }else if(type == BasicClassTypes.ByteArrayIndex ||
                    type == BasicClassTypes.NullObjIndex ||
                    type == BasicClassTypes.AnySerializableIndex)
                os.writeInt(obj.value.length);
            os.write(obj.value);

            if(TRACE.MESSAGE_SIZE > 6){
                System.out.println("Writing Key = " + key + " value = " + obj.value);
                System.out.println("Writing Key = " + key.length() + " value = " + obj.value.length);
            }
        }
    }

    int _loadTableContents(Hashtable table, DataInput is) throws IOException {

        if(table == null) return -1;
        int totalEntries = is.readInt();
        int length = 0;

        for(int i=0; i<totalEntries; i++){
            length = is.readInt();
            byte[] tmp = new byte[length];
            is.readFully(tmp) ;
            String key;
            try {
                key = new String(tmp, m_strEncodingFormat);
            } catch (Exception e) {
                System.err.println("Warn :: Unable to create String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
                key = new String(tmp);
            }

            byte type = is.readByte() ;
            if(type == BasicClassTypes.StringIndex){
                if(m_blargeUTFSupported){
                    if(version > 3466) length = is.readInt();
                    else length = is.readUnsignedShort();
                }else length = is.readUnsignedShort();
            }else if(type == BasicClassTypes.ByteArrayIndex ||
                    type == BasicClassTypes.NullObjIndex ||
                    type == BasicClassTypes.AnySerializableIndex){
                length = is.readInt();
            }else{
                switch(type){
                    case BasicClassTypes.LongIndex:
                    case BasicClassTypes.DoubleIndex:
                        length = 8;
                        break;
                    case BasicClassTypes.FloatIndex:
                    case BasicClassTypes.IntIndex:
                        length = 4;
                        break;
                    case BasicClassTypes.ShortIndex:
                        length = 2;
                        break;
                    case BasicClassTypes.ByteIndex:
                    case BasicClassTypes.BoolIndex:
                        length = 1;
                        break;
                    default:
                        break;
                }
            }
            tmp = new byte[length];
            is.readFully(tmp);
            table.put(key, new PropertyObject(type, tmp));
        }
        return length;
    }


    void loadTableFromBytes(byte[] array, int version_or_status) throws PelvibexException {
        try{
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            readHeader(new DataInputStream(byteArrayInputStream), version_or_status);
        }
        catch(Throwable ex){
            throw new PelvibexException(PelvibexMessage.class,"Cannot recreate PelvibexMessage from byte[]");
        }
    }

    void clonePropertiesTable(PelvibexMessage msg) throws CloneNotSupportedException {

        if(this.properties == null || this.properties.size() == 0)
            msg.properties = new Hashtable(1);

        else{
            msg.properties = new Hashtable(this.properties.size());

            Enumeration enums = this.properties.keys();
            while(enums.hasMoreElements()){
                String key = (String)enums.nextElement();
                PropertyObject val = (PropertyObject)this.properties.get(key);
                msg.properties.put (key, val.clone());
            }
        }
    }

    void createCompressionManager() throws PelvibexException {

        try{
            if(compressor==null)
                compressor = (ICompressionManager)Class.forName(m_strCompressionManager).newInstance();
        }
        catch(ClassCastException e){
            throw new PelvibexException(PelvibexMessage.class,"INCORRECT_COMPRESSION_MANAGER",e);
        }
        catch(Exception e){
            throw new PelvibexException(PelvibexMessage.class,"UNABLE_TO_CREATE_COMPRESSION_MANAGER",e);
        }
    }

    void populateData() throws PelvibexException {
    }


    private int sizeOfTable(Hashtable table){

        int size = 0;
        if(table == null) return size;
        size = 0;

        Enumeration enums = table.keys();
        for(int i=0; i<table.size(); i++){
            String key = (String)enums.nextElement();
            int keySize = key.length();

            PropertyObject propertyObject = (PropertyObject)table.get(key);
            int propSize = propertyObject.getSize();
            size += keySize + propSize;
        }

        return size;
    }


    // converts a Destination to its byte format
    private byte[] destinationToBytes(Destination destObj) throws PelvibexException {
        try{
            JMSMetaData destination;
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(bstream);

            // create the appropriate corresponding metadata class
            if(destObj instanceof TemporaryTopic){
                destination = new TopicMetaData();
                destination.setName(((Topic)destObj).getTopicName());
                ((TopicMetaData)destination).setTemporary(true);
            }
            else if(destObj instanceof Topic){
                destination = new TopicMetaData();
                destination.setName(((Topic)destObj).getTopicName());
            }
            else if(destObj instanceof TemporaryQueue){
                destination = new QueueMetaData();
                destination.setName(((Queue)destObj).getQueueName());
                ((QueueMetaData)destination).setTemporary(true);
            }
            else{
                destination = new QueueMetaData();
                destination.setName(((Queue)destObj).getQueueName());
            }

            dstream.writeUTF(destination.getClass().getName());

            destination.toStream(dstream, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
            dstream.flush();

            return bstream.toByteArray();
        }
        catch(JMSException e){
            throw new PelvibexException(PelvibexMessage.class,"PelvibexMessage.FailedToConvertDestinationToByteArray");
        }
        catch(IOException ioe){
            throw new PelvibexException(PelvibexMessage.class,"PelvibexMessage.IOExceptionConvertingDestinationObjectToByteArray");
        }
    }

    private void initialize(int detectedMsgType, byte[] data, int version) throws PelvibexException {

        this.m_messageType = (byte) detectedMsgType;

        switch(detectedMsgType) {
            case PelvibexMessageConstants.BytesMessage:
                strJMSType="BytesMessage";
                break;
            case PelvibexMessageConstants.MapMessage:
                strJMSType="MapMessage";
                break;
            case PelvibexMessageConstants.TextMessage:
                strJMSType="TextMessage";
                break;
            case PelvibexMessageConstants.ObjectMessage:
                strJMSType="ObjectMessage";
                break;
            case PelvibexMessageConstants.StreamMessage:
                strJMSType="StreamMessage";
                break;
            case PelvibexMessageConstants.XMLMessage:
                strJMSType="XMLMessage";
                break;
            case PelvibexMessageConstants.Message:
                strJMSType="Message";
                break;
        }

        initProperties();
        loadTableFromBytes(data, version);
    }


    /**
     * Initializes internal structures for processing logic
     * related to large message support
     */
    private void initLMState(){
        if(lmStateInitialized) return;

        // for thread owner message, we initialize the structures
        // needed for LM transfers
        lmTransfers = new IntMap();

        // initialize the LM state if not initialized
        lmState = new LMState();

        lmStateInitialized = true;

    }

    /**
     * Lazily initializes the properties table of the
     * message - by callers of corresponding property methods
     */
    private void initProperties(){
        if(propertiesCreated) return;
        // for memory optimization
        this.properties = new Hashtable();
        propertiesCreated = true;
    }

    private PropertyObject getPropertyObject(String property) {
        if(property == null) return null;
        if(properties == null) return null;

        return (PropertyObject)properties.get(property);
    }


    private void putProperty(String propName, PropertyObject obj)
            throws MessageNotWriteableException, PelvibexException {
        if(propName == null || obj == null)
            throw new PelvibexException(PelvibexMessage.class,"INVALID_ARGUMENTS");

        if(!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        initProperties(); // lazy load the properties table

        properties.put(propName, obj);
    }

    private void readHeader(DataInput input, int version)
            throws PelvibexException {

        try {


            // read all other message headers
            m_status = input.readInt();
            if(getStatus(SET_MESSAGE_TYPE))
                m_messageType = input.readByte();
            if(getStatus(SET_DELIVERY_MODE))
                m_deliveryMode= input.readByte();
            if(getStatus(SET_EXPIRY_TIME))
                m_expiryTime = input.readLong();
            if(getStatus(SET_REDELIVERED))
                m_bRedelivered = input.readBoolean();
            if(getStatus(SET_GMSINDEX))
                m_gmsIndex = input.readLong();
            if(getStatus(SET_MESSAGE_PRIORITY))
                m_priority= input.readByte();
            if(getStatus(SET_TIMESTAMP))
                m_timestamp = input.readLong();
            if(getStatus(SET_CLIENTID)){
                int l = input.readInt();
                m_bClientID = new byte[l];
                input.readFully(m_bClientID);
            }
            if(getStatus(SET_JMSX_CLIENTID)){
                int l = input.readInt();
                m_bJMSX_ClientID = new byte[l];
                input.readFully(m_bJMSX_ClientID);
            }
            if(getStatus(SET_CORRELATIONID)) {
                int l = input.readInt();
                m_bCorrelationID = new byte[l];
                input.readFully(m_bCorrelationID);
            }
            if(getStatus(SET_JMSREPLYTO)){
                int l = input.readInt();
                m_bJMSReplyTo = new byte[l];
                input.readFully(m_bJMSReplyTo);
            }
            if(getStatus(SET_TYPE)){
                int l = input.readInt();
                m_bJMSType = new byte[l];
                input.readFully(m_bJMSType);
            }

            if (version > 2239) {
                if (getStatus(SET_PROPERTIES_SIZE)) {
                    input.readInt();
                    initProperties();
                    _loadTableContents(this.properties, input);
                }
            }else {
                input.readInt();
                initProperties();
                _loadTableContents(this.properties, input);
            }

        } catch(Exception e) {
            throw new PelvibexException(PelvibexMessage.class,"LOAD_HEADER_FAILURE");
        }

    }

    private Hashtable cloneTable(Hashtable oldTable) throws CloneNotSupportedException{
        Hashtable table =null;
        if(oldTable != null){
            int hashSize = oldTable.size();
            if(hashSize <= 0) hashSize = 1;

            table = new Hashtable(hashSize);
            Enumeration enums = oldTable.keys();

            while(enums.hasMoreElements()){
                Object key = enums.nextElement();
                Object value = oldTable.get(key);
                table.put(key, value);
            }
        }
        return table;
    }


    private void copyHeaderTo(PelvibexMessage msg){

        // we treat boolean status as FORM of header
        msg.m_bStoreWhenDead = this.m_bStoreWhenDead;
        msg.m_bNotifyWhenDead = this.m_bNotifyWhenDead;

        // common header
        msg.m_messageType = this.m_messageType;
        msg.m_bMessageID = this.m_bMessageID;
        msg.m_timestamp = this.getJMSTimestamp();
        msg.m_bCorrelationID = this.m_bCorrelationID;
        msg.m_bJMSReplyTo = this.m_bJMSReplyTo;
        msg.m_bJMSDestination = this.m_bJMSDestination;
        msg.m_deliveryMode = this.m_deliveryMode;
        msg.m_bRedelivered = this.m_bRedelivered;
        msg.m_bJMSType = this.m_bJMSType;
        msg.m_expiryTime = this.m_expiryTime;
        msg.m_priority = this.m_priority;
        msg.m_bJMSX_ClientID = this.m_bJMSX_ClientID;
        msg.m_bClientID = this.m_bClientID;
        msg.m_bEnableMessageID = this.m_bEnableMessageID;
        msg.m_bEnableMessageTimestamp = this.m_bEnableMessageTimestamp;
        msg.m_msgTTL = this.m_msgTTL;
        msg.jmsDestination = this.jmsDestination;
        msg.jmsReplyTo = this.jmsReplyTo;
        // server specific fields
        msg.m_nPropsSize = this.m_nPropsSize;

        // internal fields
        msg.strJMSType = this.strJMSType;

    }

    private void copyHeaderFrom(PelvibexMessage msg){
        // we treat boolean status as FORM of header
        this.m_bStoreWhenDead = msg.m_bStoreWhenDead;
        this.m_bNotifyWhenDead = msg.m_bNotifyWhenDead;

        // common header
        this.m_messageType = msg.m_messageType;
        this.m_bMessageID = msg.m_bMessageID;
        this.m_timestamp = msg.getJMSTimestamp();
        this.m_bCorrelationID = msg.m_bCorrelationID;
        this.m_bJMSReplyTo = msg.m_bJMSReplyTo;
        this.m_bJMSDestination = msg.m_bJMSDestination;
        this.m_deliveryMode = msg.m_deliveryMode;
        this.m_bRedelivered = msg.m_bRedelivered;
        this.m_bJMSType = msg.m_bJMSType;
        this.m_expiryTime = msg.m_expiryTime;
        this.m_priority = msg.m_priority;
        this.m_bJMSX_ClientID = msg.m_bJMSX_ClientID;
        this.m_bClientID = msg.m_bClientID;
        this.m_bEnableMessageID = msg.m_bEnableMessageID;
        this.m_bEnableMessageTimestamp = msg.m_bEnableMessageTimestamp;
        this.m_msgTTL = msg.m_msgTTL;
        this.jmsDestination = msg.jmsDestination;
        this.jmsReplyTo = msg.jmsReplyTo;
        // server specific fields
        this.m_nPropsSize = msg.m_nPropsSize;

        // internal fields
        this.strJMSType = msg.strJMSType;
        this.m_counter = msg.getMessageCounter();

    }

    private void loadConnectionInfo(){
        if(connectionData != null){
            m_token = Converter.bytesToInt(connectionData, 0);
            m_conID = Converter.bytesToLong(connectionData, 4);
            m_counter = Converter.bytesToInt(connectionData, 12);
        }
        connectionInfoLoaded = true;
    }

    private String buildMessageID(){
        if(!connectionInfoLoaded) loadConnectionInfo();

        if(m_token == 0 || m_conID == 0 || m_counter == 0) return null;

        StringBuilder msgID= new StringBuilder();
        msgID.append("ID:");
        msgID.append(m_token);
        msgID.append("_f_");
        msgID.append(m_conID);
        msgID.append("_f_");
        msgID.append(m_counter);

        return msgID.toString();
    }

    /**
     * Returns true if message has expired
     */
    private boolean checkCSPExpiry() {

        if(m_expiryTime == 0) {
            cspExpired = false;
            return cspExpired;
        }

        long now  = System.currentTimeMillis();
        m_expiryTime -= now;

        if(m_expiryTime <= 0){
            cspExpired = true;
            return cspExpired;
        }
        else{
            cspExpired = false;
            return cspExpired;
        }
    }

    private static class ObjectInputStreamWithClassLoader extends ObjectInputStream{
        ClassLoader m_classloader;

        ObjectInputStreamWithClassLoader(InputStream is,ClassLoader in_classloader)throws IOException{
            super(is);
            m_classloader=in_classloader;
        }
        @Override
        protected Class resolveClass(ObjectStreamClass objectstreamclass)
                throws IOException, ClassNotFoundException{
            return Class.forName(objectstreamclass.getName(), false, m_classloader);
        }
    }
}
