/*
 * Holds the header fields shared by server-side messages and records which of them differ from
 * their defaults in one int bit mask, m_status. Each field starts at a DEFAULT_ value or literal.
 * setStatus rebuilds the mask from scratch, setting the SET_ bit of every field whose value is not
 * its default. getStatus then tests bits in that mask or in any given int. Subclasses can write
 * the protected fields directly, so the mask matches them only after setStatus has run; a mask
 * given to the int constructor is replaced by the next setStatus call.
 */
package pelvibex.jms.services.msg;

import pelvibex.jms.common.DefaultServerConfiguration;

/**
 * The Common Header that all its Messages have to send.
 */

public class MessageHeader
{
    //Defaults

    private static final byte DEFAULT_MESSAGE_TYPE = (byte)PelvibexMessageConstants.Message;
    /**
     * TTL is 0, so any non-zero m_expiryTime sets SET_EXPIRY_TIME.
     */
    private static final long DEFAULT_EXPIRY_TIME = PelvibexMessageConstants.TTL;
    /**
     * The byte[] defaults are null and setStatus compares them by reference, so any non-null
     * array, even an empty one, sets its bit.
     */
    private static final byte[] DEFAULT_CORRELATION_ID = null;
    private static final byte[] DEFAULT_JMS_REPLY_TO = null;
    private static final byte[] DEFAULT_JMS_TYPE = null;
    private static final long DEFAULT_CONNECTION_ID = (long) 0;
    private static final byte DEFAULT_PRIORITY =  PelvibexMessageConstants.NormPriority;
    private static final byte[] DEFAULT_JMSX_CLIENT_ID = null;
    private static final byte[] DEFAULT_CLIENT_ID = null;
    /**
     * -1 marks an unassigned index; any other value, 0 included, sets SET_GMSINDEX.
     */
    private static final long DEFAULT_GMS_INDEX = -1;
    protected static final long DEFAULT_OLD_GMS_INDEX = -1;
    protected static final long DEFAULT_TIME_TO_LIVE = 0;
    private static final int DEFAULT_STATUS = 0; //all defaults
    private static final String DEFAULT_ENCRYPTION_ALGO = PelvibexMessageConstants.DEFAULT_ENCRYPTION_ALGO;
    private static final String DEFAULT_ENCRYPTION_KEY = PelvibexMessageConstants.DEFAULT_ENCRYPTION_KEY;
    private static final String DEFAULT_COMPRESSION_MANAGER = "pelvibex.jms.services.msg.compression.def.CompressionManagerImpl";
    private static final int DEFAULT_COMPRESSION_LEVEL = -1;
    private static final int DEFAULT_COMPRESSION_STRATEGY = 0;

    /**
     * Each flag is a single distinct bit, so flags combine with | and are tested with getStatus;
     * no constant uses 1 << 27, and 1 << 30 is the highest, so every flag is a positive int.
     */
    protected static final int SET_MESSAGE_TYPE = 1,
            SET_DELIVERY_MODE = 1 << 1,
            SET_EXPIRY_TIME = 1 << 2,
            SET_REDELIVERED = 1 << 3,
            SET_GMSINDEX = 1 << 4,
            SET_MESSAGE_PRIORITY = 1 << 5,
            SET_TIMESTAMP = 1 << 6,
            SET_CLIENTID = 1 << 7,
            SET_JMSX_CLIENTID = 1 << 8,
            SET_MESSAGEID = 1 << 9,
            SET_CORRELATIONID = 1 << 10,
            SET_JMSREPLYTO = 1 << 11,
            SET_TYPE = 1 << 12,         //THIS IS THE ACTUAL JMS_TYPE
            SET_STORE_DEAD = 1 << 13,
            SET_STORE_NOTIFY = 1 << 14,
            SET_ENABLE_MESSAGE_ID = 1 << 15,
            SET_TIME_TO_LIVE = 1 << 16,
            SET_PROPERTIES_SIZE = 1 << 17,
            SET_ENCRYPTION = 1 << 18,
            SET_ENCRYPTION_ALGO = 1 << 19,
            SET_ENCRYPTION_KEY = 1 << 20,
            SET_COMPRESSION = 1 << 21,
            SET_COMPRESSION_MANAGER = 1 << 22,
            SET_COMPRESSION_LEVEL = 1 << 23,
            SET_COMPRESSION_STRATEGY = 1 << 24,
            SET_DISCARDABLE = 1 << 25,
            SET_HIERARCHICAL = 1 << 26,
            /**
             * ENCODING FORMMAT for parsing message string properties
             */
            SET_ENCODING = 1 << 28,
            SET_ENABLE_MESSAGE_TIMESTAMP = 1 << 29,
            SET_ENABLE_OLD_GMS_INDEX = 1 << 30;
    protected static final int OVERHEAD = 100;
    /**
     * Zero means no field differs from its default.
     */
    protected int m_status = DEFAULT_STATUS;
    protected byte m_messageType = DEFAULT_MESSAGE_TYPE;

    /**
     * Store a copy of the message if any of its destination is present
     */
    protected boolean m_bStoreWhenDead = true;

    /**
     * Notify if any of its destination is present. This is used only if m_bStoreWhenDead is false.
     */
    protected boolean m_bNotifyWhenDead = true;
    /**
     * A String, not a byte array; any non-null value sets SET_MESSAGEID.
     */
    protected String m_bMessageID = null;
    protected long m_timestamp = 0;
    protected byte[] m_bCorrelationID = DEFAULT_CORRELATION_ID;
    protected byte[] m_bJMSReplyTo = DEFAULT_JMS_REPLY_TO;
    protected byte[] m_bJMSDestination = null;
    /**
     * The default is MinDeliveryMode (1); Persistant (2) sets SET_DELIVERY_MODE.
     */
    protected byte m_deliveryMode =  PelvibexMessageConstants.MinDeliveryMode;
    protected boolean m_bRedelivered = false;
    protected byte[] m_bJMSType = DEFAULT_JMS_TYPE;
    protected long m_expiryTime = DEFAULT_EXPIRY_TIME;
    protected byte m_priority = DEFAULT_PRIORITY;
    protected byte[] m_bJMSX_ClientID = DEFAULT_JMSX_CLIENT_ID;
    protected byte[] m_bClientID = DEFAULT_CLIENT_ID;
    protected long m_gmsIndex = DEFAULT_GMS_INDEX;
    protected long oldGMSIndex = DEFAULT_OLD_GMS_INDEX;
    /**
     * Bits record the non-default case: SET_ENABLE_MESSAGE_ID is set when this is true,
     * SET_ENABLE_MESSAGE_TIMESTAMP when the flag below is false.
     */
    protected boolean m_bEnableMessageID = false;
    protected boolean m_bEnableMessageTimestamp = true;
    //for efficient topics
    protected long m_conID = DEFAULT_CONNECTION_ID;
    //This token value will be used to simulate connection id for new created destinatations
    protected int m_token = 0;

    //counter
    protected int m_counter = 0;

    //ProducerTTL
    protected long m_msgTTL = DEFAULT_TIME_TO_LIVE;
    protected int m_nPropsSize = 0;
    protected boolean m_isMessageEncrypted = false;
    /**
     * setStatus compares this with DefaultServerConfiguration.SYSTEM_ENCODING_FORMAT_DEF, not with
     * "UTF-8", so this starting value sets SET_ENCODING unless that constant is exactly "UTF-8".
     */
    protected String m_strEncodingFormat="UTF-8";
    protected boolean m_isMessageCompressed = false;
    protected boolean m_isMessageDiscardable = false;
    protected String  m_strCompressionManager = DEFAULT_COMPRESSION_MANAGER;
    protected int m_nCompressionLevel = DEFAULT_COMPRESSION_LEVEL;
    protected int m_nCompressionStrategy = DEFAULT_COMPRESSION_STRATEGY;
    protected String  m_strKey = DEFAULT_ENCRYPTION_KEY;
    protected String  m_strAlgo =DEFAULT_ENCRYPTION_ALGO;

    //hierarchical topics
    protected boolean m_isHierarchical = false;
    protected String  m_strHierarchicalName = null;
    /**
     * flag if similar encoding types can decode strings of each other
     * for backward compatibility we need to examine string decoding
     *
     */
    protected boolean m_bIsEncodingSimilar=true;
    /**
     * is large string props supported
     *  <code>true</code> if UTF prop implementation is based on UTF8
     *  <code>false</code> if UTF is not supported by client
     */
    protected boolean m_blargeUTFSupported=true;

    public MessageHeader()
    {}

    public MessageHeader(int nStatus)
    {
        m_status = nStatus;
    }

    /**
     * True only when every bit of flag_set is present: status 6 (binary 110) with flag 2 gives
     * true, with flag 3 gives false; flag 0 always gives true.
     */
    public static boolean getStatus(int status, int flag_set)
    {
        return ((status & flag_set) == flag_set);
    }

    public boolean getStatus(int flag_set)
    {
        return ((m_status & flag_set) == flag_set);
    }

    /**
     * Runs under this object's lock and recomputes every bit, so a field set back to its default
     * loses its bit.
     */
    public synchronized void setStatus()
    {
        // Clearing first drops bits left by a previous call or by the int constructor.
        if(m_status != 0)
            m_status = 0;
        if(m_messageType != DEFAULT_MESSAGE_TYPE)
            m_status |= SET_MESSAGE_TYPE;
        if(m_deliveryMode !=  PelvibexMessageConstants.MinDeliveryMode)
            m_status |= SET_DELIVERY_MODE;


        // For example, m_expiryTime 5000 differs from 0 and adds SET_EXPIRY_TIME (4).
        if(m_expiryTime != DEFAULT_EXPIRY_TIME)
            m_status |= SET_EXPIRY_TIME;
        if(m_bRedelivered)
            m_status |= SET_REDELIVERED;
        if(m_gmsIndex != DEFAULT_GMS_INDEX)
            m_status |= SET_GMSINDEX;
        if(m_priority != DEFAULT_PRIORITY)
            m_status |= SET_MESSAGE_PRIORITY;
        if(m_timestamp != 0)
            m_status |= SET_TIMESTAMP;


        if(m_bClientID != DEFAULT_CLIENT_ID)
            m_status |= SET_CLIENTID;
        if(m_bJMSX_ClientID != DEFAULT_JMSX_CLIENT_ID)
            m_status |= SET_JMSX_CLIENTID;

        if(m_bMessageID != null)
            m_status |= SET_MESSAGEID;
        if(m_bCorrelationID != DEFAULT_CORRELATION_ID)
            m_status |= SET_CORRELATIONID;
        if(m_bJMSReplyTo != DEFAULT_JMS_REPLY_TO)
            m_status |= SET_JMSREPLYTO;
        if(m_bJMSType != DEFAULT_JMS_TYPE)
            m_status |= SET_TYPE;
        // Inverted flags: the bit is set when storing or notifying is turned off.
        if(!m_bStoreWhenDead)
            m_status |= SET_STORE_DEAD;
        if(!m_bNotifyWhenDead)
            m_status |= SET_STORE_NOTIFY;
        if(m_bEnableMessageID)
            m_status |= SET_ENABLE_MESSAGE_ID;

        if(m_msgTTL != DEFAULT_TIME_TO_LIVE)
            m_status |= SET_TIME_TO_LIVE;
        if(m_nPropsSize != 0)
            m_status |= SET_PROPERTIES_SIZE;
        if(m_isMessageEncrypted)
            m_status |= SET_ENCRYPTION;
        // A null-safe equality test: since the default algorithm is non-null, a null m_strAlgo
        // sets SET_ENCRYPTION_ALGO, as does any other name.
        if(! (m_strAlgo!=null?m_strAlgo.equals(DEFAULT_ENCRYPTION_ALGO):DEFAULT_ENCRYPTION_ALGO==null))
            m_status |= SET_ENCRYPTION_ALGO;
        if(! (m_strKey!=null?m_strKey.equals(DEFAULT_ENCRYPTION_KEY):DEFAULT_ENCRYPTION_KEY==null))
            m_status |= SET_ENCRYPTION_KEY;

        if(m_isMessageCompressed)
            m_status |= SET_COMPRESSION;
        // The compression manager is compared by class-name string, so any other name, or null,
        // sets SET_COMPRESSION_MANAGER.
        if(! (m_strCompressionManager!=null?m_strCompressionManager.equals(DEFAULT_COMPRESSION_MANAGER):DEFAULT_COMPRESSION_MANAGER==null))
            m_status |= SET_COMPRESSION_MANAGER;
        if(m_nCompressionLevel!= DEFAULT_COMPRESSION_LEVEL)
            m_status |= SET_COMPRESSION_LEVEL;
        if(m_nCompressionStrategy!= DEFAULT_COMPRESSION_STRATEGY)
            m_status |= SET_COMPRESSION_STRATEGY;
        if(m_isMessageDiscardable)
            m_status |= SET_DISCARDABLE;

        if(m_isHierarchical)
            m_status|=SET_HIERARCHICAL;

        // Unlike the algorithm and key checks, a null encoding sets no bit.
        if(m_strEncodingFormat!=null&&!m_strEncodingFormat.equals(DefaultServerConfiguration.SYSTEM_ENCODING_FORMAT_DEF))
            m_status|=SET_ENCODING;

        if(!m_bEnableMessageTimestamp)
            m_status |= SET_ENABLE_MESSAGE_TIMESTAMP;

        if (oldGMSIndex != DEFAULT_OLD_GMS_INDEX)
            m_status |= SET_ENABLE_OLD_GMS_INDEX;
    }
}
