package pelvibex.jms.cbr.eng.tokenizer;

import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.cbr.eng.PredicateManager;

/**
 * This class wraps the XMLMessageSelector so that the broker can work on the
 * node without worrying about node type. If the consumer destination is
 * not messaging destination, this class is used as wrapper and the selector
 * is always true
 *
 */
public class NullXMLMessageSelector extends XMLMessageSelector
{
	/**
	 * Only state held; set by setString and returned by getConsumerHandle.
	 */
	IConsumer m_consumerHandle = null;

    public IConsumer getConsumerHandle()
    {
        return m_consumerHandle;
    }

    /**
     * This the initialization for the wrapper selector object
     *
     * @param pm The predicate Manager
     * @param consumerHandle The consumer handle
     */
    public void setString(PredicateManager pm, IConsumer consumerHandle)
    {
        // The predicate manager is ignored, so no tokens or tree exist for this consumer.
        m_consumerHandle = consumerHandle;
    }

    /**
      * Always evaluate to true
      * @return boolean True
      */
    public boolean evaluate()
    {
        // Every message matches, whatever its headers, properties or body.
        return true;
    }

    /**
     * Does nothing
     */
    public void cleanUp()
    {
    }

    public void debug()
    {
        System.out.println("NULL SELECTOR");
    }

    void printTree()
    {
        System.out.println("---------Null tree--------");
    }

    void printTokens()
    {
        System.out.println("---------NO tokens------------------");
    }
}
