package pelvibex.jms.gms.tgms.rdbms;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSMessageBrowser;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.selectors.MessageSelector;
import pelvibex.jms.services.msg.ICommonMessage;

import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
 * A <code>GMSMessageBrowser</code> is used to browse messages on a
 * <code>GMSTopic</code>. The messages are filtered based on a message
 * selector.
 *        
 */
public class GMSMessageBrowser implements IGMSMessageBrowser
{
    private ICommonMessage                nextMessage;
    private long                    nextIndex  = 0;
    private IGMSTopic               topic;
    private MessageSelector         selector;
    private MessageSelector         secondSelector;


    /**
     * Constructs a <code>GMSMessageBrowser</code> that iterates over
     * messages from the <code>GMSTopic</code>, <code>topic</code>
     * beginning after a given <code>startIndex</code> and matching a given
     * selection criteria, <code>selectorText</code>.
     * 
     * @param topic Topic from which messages need to be browsed
     * @param startIndex Start index
     * @param selectorText Browse messages using this criteria
     * @param mdbSelector Second selection criteria, may be null
     * @throws PelvibexException Is thrown if the selector specified is invalid.
     */
    public GMSMessageBrowser(IGMSTopic topic, long startIndex, String selectorText, String mdbSelector)
        throws PelvibexException
    {
        this.topic = topic;
        // Browsing starts after startIndex. Example: startIndex 10 makes the first request at
        // index 11.
        this.nextIndex = startIndex+1;

        try
        {
            if(selectorText!=null)
                this.selector = new MessageSelector(selectorText);
            if(mdbSelector!=null)
                this.secondSelector = new MessageSelector(mdbSelector);
        }
        catch(PelvibexException e)
        {
            throw new PelvibexException(GMSMessageBrowser.class, "INVALID_SELECTOR", e);
        }
        catch(JMSException e)
        {
            throw new PelvibexException(GMSMessageBrowser.class, "INVALID_SELECTOR", e);
        }
    }

    public boolean hasMoreElements()
    {
        if(nextMessage != null)
            return true;

        try
        {
            // return false if index is less than zero ==> iterator is closed
            if(nextIndex < 0)
                return false;
            // topic must be a GMSTopic, or this cast throws ClassCastException.
            nextMessage = ((GMSTopic)topic).browseMessage(nextIndex,selector, secondSelector);

            if(nextMessage == null)
                return false;

            // The next request continues after the returned message's own index, not after the
            // requested one. A request at 11 that returns index 15 makes the next request 16.
            nextIndex = nextMessage.getGMSIndex();
            nextIndex++;
            return true;
        }
        catch(PelvibexException e)
        {
            // Topic errors end the browse instead of propagating, so an error looks like the end
            // of the messages.
            return false;
        }
    }

    public ICommonMessage nextElement() throws NoSuchElementException
    {
        // Return the message fetched ahead by hasMoreElements. nextIndex already points past it.
        if(nextMessage != null)
        {
            ICommonMessage toSend = nextMessage;
            nextMessage = null;
            return toSend;
        }

        try
        {
            if(nextIndex < 0)
            {
                throw new NoSuchElementException();
            }
            else
            {
                ICommonMessage message = ((GMSTopic)topic).browseMessage(nextIndex,selector, secondSelector);
                if(message == null)
                {
                    throw new NoSuchElementException();
                }
                nextIndex = message.getGMSIndex();
                nextIndex++;
                return message;
            }
        }
        catch(PelvibexException e)
        {
            // Topic errors surface as NoSuchElementException, the only exception Enumeration-style
            // callers expect.
            throw new NoSuchElementException();
        }
    }
}
