package pelvibex.jms.gms.qgms.rdbms;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IExpiryMessageListener;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;
import pelvibex.jms.util.IntMap;

import static com.pelvibex.container.StoreTestHost.consumeAll;
import static com.pelvibex.container.StoreTestHost.list;
import static com.pelvibex.container.StoreTestHost.message;
import static com.pelvibex.container.StoreTestHost.text;
import static org.junit.Assert.*;

/**
 * The database queue store, deployed by the host from the default deployment with the rdbms
 * variant (variants/qgms-rdbms.xml) and used through its service bean.
 */
public class QGMSServiceMBeanTest
{
    private static final String QGMS = "Pelvibex.FMQ.PQGMS:ServiceType=QGMS";

    @Rule
    public StoreTestHost m_host = new StoreTestHost("variants/qgms-rdbms.xml");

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

        ICommonMessage mid = receiver.readNext(0);
        assertEquals("mid", text(mid));
        // delivered, never committed: comes back after the restart
        assertEquals(3, queue.getNumberOfUndeletedMessages());

        queue = restart().getQueue("orders", false);
        assertEquals(3, queue.getNumberOfUndeliveredMessages());
        Vector texts = consumeAll(queue.createReceiver("r2", null));
        assertEquals("[mid, low1, low2]", texts.toString());
        assertEquals(0, queue.getNumberOfUndeletedMessages());
    }

    /**
     * Payloads over 1024 bytes are stored through the blob path (query 2 then query 73) and
     * read back whole.
     */
    @Test
    public void largeMessageIsStoredThroughTheBlobPath() throws Exception
    {
        StringBuffer big = new StringBuffer();
        for (int i = 0; i < 3000; i++)
            big.append((char) ('a' + i % 26));
        IGMSQueue queue = service().getQueue("big", false);
        queue.push(message("small", 4), 0);
        queue.push(message(big.toString(), 4), 0);

        Vector texts = consumeAll(restart().getQueue("big", false).createReceiver("r", null));
        assertEquals(2, texts.size());
        assertEquals(big.toString(), texts.elementAt(1));
    }

    /**
     * A message delivered to one receiver and not yet committed is not delivered to another;
     * a browser sees the queued messages and leaves the undelivered count as it was.
     */
    @Test
    public void deliveredMessageIsHeldFromOtherReceivers() throws Exception
    {
        IGMSQueue queue = service().getQueue("shared", false);
        queue.push(message("one", 4), 0);
        queue.push(message("two", 4), 0);

        Enumeration browser = queue.createBrowser(null);
        Vector browsed = new Vector();
        while (browser.hasMoreElements())
            browsed.addElement(text((ICommonMessage) browser.nextElement()));
        assertEquals("[one, two]", browsed.toString());
        assertEquals(2, queue.getNumberOfUndeliveredMessages());

        assertEquals("one", text(queue.createReceiver("r1", null).readNext(0)));
        assertEquals(1, queue.getNumberOfUndeliveredMessages());
        IGMSQueueReceiver r2 = queue.createReceiver("r2", null);
        assertEquals("two", text(r2.readNext(0)));
        assertNull(r2.readNext(0));
    }

    /**
     * An expired message is not delivered: it is deleted from the store and the queue's expiry
     * listeners are told.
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

        IGMSQueueReceiver receiver = queue.createReceiver("r", null);
        assertNull(receiver.readNext(0));
        assertEquals(1, expired.size());
        assertEquals("old", text((ICommonMessage) expired.elementAt(0)));
        assertEquals(1, queue.getNumberOfUndeletedMessages());
        assertEquals("fresh", text(receiver.readNext(0)));
    }

    /**
     * getAllQueues lists the stored queues; deleteSelectedQueues deletes them with their
     * messages (this store deletes every queue, whatever the prefix), so after a restart the
     * queue starts empty.
     */
    @Test
    public void deleteSelectedQueuesDeletesQueuesAndMessages() throws Exception
    {
        QGMSServiceMBean service = service();
        service.getQueue("alpha", false).push(message("a", 4), 0);
        service.getQueue("beta", false).push(message("b", 4), 0);
        assertEquals("[alpha, beta]", list(service.getAllQueues()).toString());

        service.deleteSelectedQueues("alpha");
        assertEquals(0, list(service.getAllQueues()).size());

        IGMSQueue beta = restart().getQueue("beta", false);
        assertEquals(0, beta.getNumberOfUndeletedMessages());
        assertNull(beta.createReceiver("r", null).readNext(0));
    }

    /**
     * purgeMessages empties the queue; pushing afterwards works and is delivered.
     */
    @Test
    public void purgeMessagesEmptiesTheQueue() throws Exception
    {
        IGMSQueue queue = service().getQueue("purged", false);
        queue.push(message("x", 4), 0);
        queue.push(message("y", 7), 0);
        queue.purgeMessages();
        assertEquals(0, queue.getNumberOfUndeletedMessages());
        queue.push(message("z", 2), 0);
        assertEquals("[z]", consumeAll(queue.createReceiver("r", null)).toString());
    }

    /**
     * J-Q5b: messages associated with a global transaction are found again by the transaction
     * helper, first index per queue and priority; the helper closes the connection it is given.
     */
    @Test
    public void transactionHelperFindsTheFirstIndexOfATransaction() throws Exception
    {
        QGMSServiceMBean service = service();
        IGMSQueue queue = service.getQueue("xa", false);
        queue.push(message("a", 4), 0);
        queue.push(message("b", 4), 0);
        queue.push(message("c", 6), 0);
        IGMSQueueReceiver receiver = queue.createReceiver("r", null);
        ICommonMessage c = receiver.readNext(0);
        receiver.readNext(0); // a: index 0, priority 4, not in the transaction
        ICommonMessage b = receiver.readNext(0);
        receiver.associateWithGlobalTransaction(c.getGMSIndex(), 9);
        receiver.associateWithGlobalTransaction(b.getGMSIndex(), 9);

        IDBManager db = (IDBManager) m_host.getResource("Pelvibex.FMQ:ServiceType=DBManager");
        Connection con = db.getJDBCConnection();
        IntMap fdi = service.getTransactionHelper().getFDIForAllQueues(9, "%", con);
        assertTrue(con.isClosed());
        IntMap byPriority = (IntMap) fdi.get(((GMSQueue) queue).queueId);
        assertEquals(new Long(b.getGMSIndex()), byPriority.get(4));
        assertEquals(new Long(c.getGMSIndex()), byPriority.get(6));
        assertEquals(1, fdi.size());
    }
}
