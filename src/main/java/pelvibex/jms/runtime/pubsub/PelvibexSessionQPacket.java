package pelvibex.jms.runtime.pubsub;

/**
 * One packet in a singly linked chain, linked through m_next.
 */
public class PelvibexSessionQPacket
{
	/** key of the packet */
    public ISubscriber m_key   = null;

	/** Message
	 * LinkedList
	 * JobData
	 * serialized data
         */
    public Object   m_value = null;

	/**
	* datasize , original size of bytes this packet represents
	 */
      public int        m_dataSize;

	/** reference to next packet */
      public PelvibexSessionQPacket m_next  = null;
}
