/*
 * Defines shared constants for messages: int codes for message kinds, the ranges of priority and
 * delivery mode, destination kinds, reserved property names, and encryption defaults that
 * MessageHeader uses as its baselines.
 */
package pelvibex.jms.services.msg;

/**
 * Constants used in PelvibexMessage.
 *
 */
public interface PelvibexMessageConstants
{
    /**
     * Kind codes run from 1 to 7, bounded by minMessageIndex and maxMessageIndex; MessageHeader
     * takes Message (7) as its default type.
     */
    public static final int minMessageIndex = 1;
    public static final int BytesMessage = 1;
    public static final int MapMessage = 2;
    public static final int TextMessage = 3;
    public static final int ObjectMessage = 4;
    public static final int StreamMessage = 5;
    public static final int XMLMessage = 6;
    public static final int Message = 7;
    public static final int maxMessageIndex = 7;

    /**
     * MessageHeader uses this 0 as the default expiry, so any other expiry sets a status bit.
     */
    public static final long TTL = 0;

    /**
     * Priorities span 0 to 9; NormPriority (4) is MessageHeader's default, so any other priority
     * sets SET_MESSAGE_PRIORITY.
     */
    public static final int MinPriority = 0;
    public static final int MaxPriority = 9;
    public static final int LowPriority = 0;
    public static final int NormPriority = 4;
    public static final int HighPriority = 9;

    /**
     * Only two delivery modes exist: NonPersistant aliases MinDeliveryMode (1), which
     * MessageHeader treats as the default, and Persistant (2) sets SET_DELIVERY_MODE.
     */
    public static final int MinDeliveryMode = 1;
    public static final int NonPersistant = MinDeliveryMode;
    public static final int Persistant = 2;
    public static final int MaxDeliveryMode = 2;

    public static final int TopicDestination = 1;
    public static final int QueueDestination = 2;

    /**
     * Reserved property names and tags kept together so that message code uses the same strings.
     */
    public static final String MessageTag = "INTERNALJMSMESSAGETAG";
    public static final String OriginalReplyTo = "JMSX_OriginalReplyTo";
    public static final String LocalHostTag = "JMSX_LOCALMACHINEADDRESS";
    public static final String LocalConnectionTag = "JMSX_CT";
    public static final String HierarchicalTopicNameTag = "JMS_HT";
    public static final String ActualSnooperTopicName = "actual_destination_of_message";

    public static final String MessageEncryptionTag = "JMSX_IsMessageEncrypted";
    public static final String MessageCompressionTag = "JMSX_IsMessageCompressed";
    public static final String MessageCompressionLevel = "JMSX_MessageCompressionLevel";
    public static final String MessageCompressionStrategy = "JMSX_MessageCompressionStrategy";

    /**
     * MessageHeader compares its algorithm name with this string, so any other name, or null, sets
     * SET_ENCRYPTION_ALGO.
     */
    public static final String DEFAULT_ENCRYPTION_ALGO = "AES";
    public static final String DEFAULT_ENCRYPTION_KEY = "<DEFAULT_ENCRYPTION_KEY>";
}
