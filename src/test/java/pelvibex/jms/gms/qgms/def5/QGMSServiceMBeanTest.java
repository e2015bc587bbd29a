/*
 * Deploys the default file queue store through StoreTestHost, looks up its service by the object
 * name QGMS, and drives one queue through push, createReceiver, readNext, touch, rollback and
 * commit. Each push here also passes the message's priority as its second argument. deliver reads
 * and touches a message as a consumer would, and hands the message back through read[0] so a test
 * can pass its GMS index to rollback or commit. A host restart and a receiver recreated under its
 * name both check which messages are handed out again.
 */
package pelvibex.jms.gms.qgms.def5;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.gms.qgms.IGMSQueue;
import pelvibex.jms.gms.qgms.IGMSQueueReceiver;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;

import static com.pelvibex.container.StoreTestHost.message;
import static org.junit.Assert.*;

/**
 * S1: the persistent file queue store as the host deploys it by default.
 */
public class QGMSServiceMBeanTest
{
    private static final String QGMS = "Pelvibex.FMQ.PQGMS:ServiceType=QGMS";

    @Rule
    public StoreTestHost m_host = new StoreTestHost();

    /** reads the next message and marks it delivered (touch), as a consumer does */
    private static String deliver(IGMSQueueReceiver receiver, ICommonMessage[] read) throws Exception
    {
        ICommonMessage msg = receiver.readNext(0);
        // Stored even when null, so read[0] never keeps the message from an earlier call.
        read[0] = msg;
        if (msg == null)
            return null;
        // Touching marks the message delivered; reads that were never touched are what the
        // recreated receiver in the second test gives back.
        receiver.touch(msg.getPriority(), msg.getGMSIndex());
        return ((PelvibexTextMessage) msg).getText();
    }

    @Test
    public void highestPriorityFirstRollbackRedeliversUncommittedSurviveRestart() throws Exception
    {
        ContainerServer server = m_host.deploy(null);
        IGMSQueue queue = ((QGMSServiceMBean) server.getObject(QGMS)).getQueue("orders", true);
        queue.push(message("low", 1), 1);
        queue.push(message("high", 9), 9);
        queue.push(message("mid", 4), 4);

        IGMSQueueReceiver receiver = queue.createReceiver("r1", null);
        ICommonMessage[] read = new ICommonMessage[1];
        assertEquals("high", deliver(receiver, read));
        // 9 is the priority high was pushed with; rollback must return true, and the next deliver
        // returns high again.
        assertTrue(receiver.rollback(9, read[0].getGMSIndex(), false));
        assertEquals("high", deliver(receiver, read));
        receiver.commit(9, read[0].getGMSIndex(), true);
        // delivered, never committed
        assertEquals("mid", deliver(receiver, read));

        // After the restart only the commit persists: high is gone, while mid (touched, never
        // committed) and low come back highest priority first.
        server = m_host.restart();
        queue = ((QGMSServiceMBean) server.getObject(QGMS)).getQueue("orders", true);
        receiver = queue.createReceiver("r2", null);
        assertEquals("mid", deliver(receiver, read));
        assertEquals("low", deliver(receiver, read));
        assertNull(deliver(receiver, read));
    }

    @Test
    public void recreatedReceiverRollsBackUntouchedMessagesOfEachPriority() throws Exception
    {
        ContainerServer server = m_host.deploy(null);
        IGMSQueue queue = ((QGMSServiceMBean) server.getObject(QGMS)).getQueue("orders", true);
        queue.push(message("high", 9), 9);
        queue.push(message("low", 1), 1);

        // read, never touched: both rows have index 0 in their priorities
        IGMSQueueReceiver receiver = queue.createReceiver("r1", null);
        ICommonMessage[] read = new ICommonMessage[1];
        assertEquals("high", ((PelvibexTextMessage) receiver.readNext(0)).getText());
        assertEquals("low", ((PelvibexTextMessage) receiver.readNext(0)).getText());

        // Recreating r1 gives back both untouched reads, even though each sits at row index 0 of
        // its own priority.
        receiver = queue.createReceiver("r1", null, -1, -1);
        assertEquals("high", deliver(receiver, read));
        assertEquals("low", deliver(receiver, read));
        assertNull(deliver(receiver, read));
    }
}
