package pelvibex.jms.runtime.ptp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;
import pelvibex.jms.util.PelvibexQueueImpl;

/**
 * The message group a transacted session commits holds one queue of messages per sender; the
 * server takes them out with pop until getMessageCount() is 0, and must get every sender's
 * messages.
 */
public class PTPMessageGroupTest
{
    @Test
    public void popDrainsTheQueuesOfEverySender() throws Exception
    {
        PTPMessageGroup group = new PTPMessageGroup();
        for (int sender = 1; sender <= 2; sender++)
        {
            PelvibexQueueImpl messages = new PelvibexQueueImpl();
            PelvibexTextMessage message = new PelvibexTextMessage(true);
            message.setText("from " + sender);
            messages.push(message);
            group.addObject(sender, messages);
        }

        HashSet texts = new HashSet();
        while (group.getMessageCount() > 0)
        {
            ICommonMessage message = group.pop();
            if (message != null)
                texts.add(((PelvibexTextMessage) message).getText());
        }
        assertEquals(2, texts.size());
        assertTrue(texts.contains("from 1") && texts.contains("from 2"));
    }
}
