package pelvibex.jms.gms.qgms.def3;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;

import static com.pelvibex.container.StoreTestHost.consumeAll;
import static com.pelvibex.container.StoreTestHost.list;
import static com.pelvibex.container.StoreTestHost.message;
import static com.pelvibex.container.StoreTestHost.text;
import static org.junit.Assert.*;

/**
 * The def3 file queue store, deployed by the host from the default deployment with the def3
 * variant (variants/qgms-def3.xml) and used through its service bean.
 */
public class QGMSServiceMBeanTest
{
    private static final String QGMS = "Pelvibex.FMQ.PQGMS:ServiceType=QGMS";

    @Rule
    public StoreTestHost m_host = new StoreTestHost("variants/qgms-def3.xml");

    private QGMSServiceMBean restart() throws Exception
    {
        m_host.restart();
        return service();
    }

    private QGMSServiceMBean service()
    {
        return (QGMSServiceMBean) m_host.getObject(QGMS);
    }

    /**
     * J-Q1: messages come out highest priority first and in push order within a priority; a
     * rolled-back message is delivered again marked redelivered; after a host restart the
     * messages not committed are delivered again, and committed ones are gone.
     */
    @Test
    public void priorityOrderRollbackAndRestart() throws Exception
    {
        IGMSQueue queue = service().getQueue("orders", false);
        queue.push(message("low1", 1), 0);
        queue.push(message("high", 8), 0);
        queue.push(message("low2", 1), 0);
        queue.push(message("mid", 4), 0);

        IGMSQueueReceiver receiver = queue.createReceiver("r1", null);
        ICommonMessage first = receiver.readNext(0);
        assertEquals("high", text(first));
        assertFalse(first.getJMSRedelivered());
        receiver.touch(first.getPriority(), first.getGMSIndex());
        receiver.rollback(first.getPriority(), first.getGMSIndex(), false);

        ICommonMessage again = receiver.readNext(0);
        assertEquals("high", text(again));
        assertTrue(again.getJMSRedelivered());
        receiver.touch(again.getPriority(), again.getGMSIndex());
        receiver.commit(again.getPriority(), again.getGMSIndex(), false);

        // delivered, never committed: comes back after the restart
        assertEquals("mid", text(receiver.readNext(0)));
        assertEquals(3, queue.getNumberOfUndeletedMessages());

        queue = restart().getQueue("orders", false);
        Vector texts = consumeAll(queue.createReceiver("r2", null));
        assertEquals("[mid, low1, low2]", texts.toString());
        assertEquals(0, queue.getNumberOfUndeletedMessages());
    }

    /**
     * getAllQueues names the queues that have tables in the cache; deleteSelectedQueues deletes
     * the tables of the queues whose names start with the prefix, ignoring case, and no others.
     */
    @Test
    public void deleteSelectedQueuesDeletesByPrefix() throws Exception
    {
        QGMSServiceMBean service = service();
        service.getQueue("orders", false).push(message("o", 4), 0);
        service.getQueue("invoices", false).push(message("i", 4), 0);
        Vector names = list(service.getAllQueues());
        assertTrue(names.toString(), names.contains("orders") && names.contains("invoices"));
        assertEquals(2, names.size());

        service = restart();
        service.deleteSelectedQueues("ORD");
        assertEquals("[invoices]", list(service.getAllQueues()).toString());
        assertEquals("[i]", consumeAll(service.getQueue("invoices", false).createReceiver("r", null)).toString());
    }

    /**
     * An expired message is not delivered: it is deleted, the queue's expiry listeners are told
     * and the next message is delivered in its place.
     */
    @Test
    public void expiredMessageIsDeletedAndReported() throws Exception
    {
        IGMSQueue queue = service().getQueue("expiring", false);
        final Vector expired = new Vector();
        queue.addExipryMessageListener(new IExpiryMessageListener()
        {
            public void onExpiry(ICommonMessage msg) throws PelvibexException
            {
                expired.addElement(msg);
            }
        });
        ICommonMessage old = message("old", 4);
        ((PelvibexTextMessage) old).setJMSExpiration(System.currentTimeMillis() - 1000);
        queue.push(old, 0);
        queue.push(message("fresh", 4), 0);

        assertEquals("fresh", text(queue.createReceiver("r", null).readNext(0)));
        assertEquals(1, expired.size());
        assertEquals("old", text((ICommonMessage) expired.elementAt(0)));
        assertEquals(1, queue.getNumberOfUndeletedMessages());
    }

    /**
     * A receiver created again under its name gives back every message it read and did not touch,
     * also two of different priorities stored at the same row index.
     */
    @Test
    public void recreatedReceiverRollsBackUntouchedMessagesOfEachPriority() throws Exception
    {
        IGMSQueue queue = service().getQueue("orders", false);
        queue.push(message("high", 8), 0);
        queue.push(message("low", 1), 0);

        IGMSQueueReceiver receiver = queue.createReceiver("r1", null);
        assertEquals("high", text(receiver.readNext(0)));
        assertEquals("low", text(receiver.readNext(0)));

        receiver = queue.createReceiver("r1", null, -1, -1);
        assertEquals("[high, low]", consumeAll(receiver).toString());
    }
}
