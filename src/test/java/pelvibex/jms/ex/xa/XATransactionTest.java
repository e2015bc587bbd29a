/*
 * Drives the client's XA connections and their XAResource through start, end, prepare, commit,
 * rollback and recover the way a transaction manager would. Each test checks the effect by reading
 * with plain, non-transacted receivers or subscribers on separate connections. Every test opens
 * its connections from the inherited JNDI context s_context and closes them in a finally block.
 * TestXid gives each branch a fresh global id from the shared counter s_lastXid, and find matches
 * recovered or listed Xids against it by value. A 300 ms receive must return null before commit,
 * and a 5000 ms receive must return the message after it.
 */
package pelvibex.jms.ex.xa;

import org.junit.Test;

import pelvibex.jms.ex.krpc.ExServerTestBase;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.admin.MQAdminConnection;
import pelvibex.jms.runtime.admin.MQAdminConnectionFactory;
import pelvibex.jms.runtime.admin.MQAdminService;
import pelvibex.jms.runtime.pubsub.PelvibexTopic;
import pelvibex.jms.services.IPelvibexConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * XA over TCP (C10): the client's XA factories from JNDI (XAQCF, XATCF, XACF) and their sessions'
 * javax.transaction.xa.XAResource, driven as a transaction manager would, against the server of
 * the default deployment (behind the licence check) in a temporary folder and on a free port.
 */
public class XATransactionTest extends ExServerTestBase
{
    /**
     * Counter shared by every TestXid in every test of the class; it is pre-incremented, so the
     * first id is gtrid-1. It is not synchronized, so ids are unique only while TestXids are made
     * from one thread at a time.
     */
    private static int s_lastXid = 0;

    /**
     * A transaction manager's Xid: a new global transaction id each time.
     */
    private static class TestXid implements Xid
    {
        /**
         * Fixed at construction, so one TestXid names the same branch in every call made with it.
         */
        private final byte[] m_gtrid;

        TestXid()
        {
            // For example, the third TestXid made in a run holds the bytes of "gtrid-3" in the
            // platform's default charset.
            m_gtrid = ("gtrid-" + (++s_lastXid)).getBytes();
        }

        public int getFormatId()
        {
            // Format id and branch qualifier are the same for every TestXid, so two TestXids name
            // different branches only through their global id.
            return 4660;
        }

        public byte[] getGlobalTransactionId()
        {
            return m_gtrid;
        }

        public byte[] getBranchQualifier()
        {
            // A new array is returned on each call, so a caller changing it cannot change what
            // another caller sees.
            return new byte[] {1};
        }
    }

    /**
     * The Xid among the recovered ones that names the same branch, or null.
     */
    private static Xid find(Xid[] xids, Xid xid)
    {
        // Compares all three parts by value, because recover and the admin service return Xid
        // objects of their own rather than the TestXid passed in; an empty array gives null.
        for (int i = 0; i < xids.length; i++)
        {
            if (xids[i].getFormatId() == xid.getFormatId()
                    && Arrays.equals(xids[i].getGlobalTransactionId(), xid.getGlobalTransactionId())
                    && Arrays.equals(xids[i].getBranchQualifier(), xid.getBranchQualifier()))
                return xids[i];
        }
        return null;
    }

    private static QueueConnection queueConnection() throws Exception
    {
        // Started here because a stopped JMS connection delivers nothing, and each check that
        // reads from a queue would then time out with null.
        QueueConnection connection = ((QueueConnectionFactory) s_context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        connection.start();
        return connection;
    }

    private static XAQueueConnection xaQueueConnection() throws Exception
    {
        // Started so that receivers created on its XA sessions get messages.
        XAQueueConnection connection = ((XAQueueConnectionFactory) s_context.lookup("XAQCF")).createXAQueueConnection("anonymous", "anonymous");
        connection.start();
        return connection;
    }

    /**
     * A plain receiver of the queue (a connection of its own).
     */
    private static QueueReceiver receiver(QueueConnection connection, String queue) throws Exception
    {
        // Non-transacted and auto-acknowledged, so each message it receives is consumed at once
        // and is gone for later checks.
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        return session.createReceiver((Queue) s_context.lookup(queue));
    }

    private static String text(Message message) throws Exception
    {
        // Null passes through unchanged, so a receive that timed out can go straight into
        // assertNull or assertEquals without a cast failing.
        return (message == null) ? null : ((TextMessage) message).getText();
    }

    /**
     * A topic XA sessions may publish to: the client allows XA only on RDBMS-based topics
     * (storage type 1).
     */
    private static Topic xaTopic(String name) throws Exception
    {
        // Made from metadata rather than looked up in JNDI; the plain subscribers use the JNDI
        // topic of the same name, so the name is what links publisher and subscriber.
        TopicMetaData metaData = new TopicMetaData();
        metaData.setName(name);
        metaData.setStorageType((byte) 1);
        return new PelvibexTopic(metaData);
    }

    @Test
    public void queueSendIsHeldUntilCommitAndDroppedByRollback() throws Exception
    {
        // Three branches on one XA session: commit makes the send visible, rollback after end
        // discards it, and rollback without end discards it and still lets a new branch start on
        // the same resource.
        XAQueueConnection xaConnection = xaQueueConnection();
        QueueConnection connection = queueConnection();
        try
        {
            XAQueueSession session = xaConnection.createXAQueueSession();
            XAResource resource = session.getXAResource();
            MessageProducer sender = session.getQueueSession().createSender((Queue) s_context.lookup("QUEUE1"));
            QueueReceiver receiver = receiver(connection, "QUEUE1");

            Xid committed = new TestXid();
            resource.start(committed, XAResource.TMNOFLAGS);
            sender.send(session.createTextMessage("committed"));
            resource.end(committed, XAResource.TMSUCCESS);
            assertNull("visible before commit", receiver.receive(300));
            // onePhase is true because the branch was never prepared, so this single call both
            // prepares and commits.
            resource.commit(committed, true);
            assertEquals("committed", text(receiver.receive(5000)));

            Xid rolledBack = new TestXid();
            resource.start(rolledBack, XAResource.TMNOFLAGS);
            sender.send(session.createTextMessage("rolled back"));
            resource.end(rolledBack, XAResource.TMSUCCESS);
            resource.rollback(rolledBack);
            assertNull("sent after rollback", receiver.receive(300));

            // a branch rolled back while still started (no end first) leaves the resource free
            Xid notEnded = new TestXid();
            resource.start(notEnded, XAResource.TMNOFLAGS);
            sender.send(session.createTextMessage("not ended"));
            resource.rollback(notEnded);
            Xid next = new TestXid();
            // An empty branch, started, ended and committed on the same resource right after the
            // early rollback; the check below shows the not-ended send is not delivered with it.
            resource.start(next, XAResource.TMNOFLAGS);
            resource.end(next, XAResource.TMSUCCESS);
            resource.commit(next, true);
            assertNull("sent in a branch rolled back before its end", receiver.receive(300));
        }
        finally
        {
            xaConnection.close();
            connection.close();
        }
    }

    @Test
    public void receivedMessageComesBackAfterRollback() throws Exception
    {
        // A receive inside a branch is undone by rollback: the message returns to the queue marked
        // redelivered, and a committed receive removes it for good.
        XAQueueConnection xaConnection = xaQueueConnection();
        QueueConnection connection = queueConnection();
        try
        {
            QueueSession plain = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Sent outside any transaction, so the message is on QUEUE2 before the XA branch
            // starts.
            plain.createSender((Queue) s_context.lookup("QUEUE2")).send(plain.createTextMessage("consumed"));

            XAQueueSession session = xaConnection.createXAQueueSession();
            XAResource resource = session.getXAResource();
            MessageConsumer xaReceiver = session.getQueueSession().createReceiver((Queue) s_context.lookup("QUEUE2"));

            Xid rolledBack = new TestXid();
            resource.start(rolledBack, XAResource.TMNOFLAGS);
            Message first = xaReceiver.receive(5000);
            assertEquals("consumed", text(first));
            // The first delivery must lack the redelivered flag, so the later check proves the
            // flag comes from the rollback.
            assertTrue(!first.getJMSRedelivered());
            resource.end(rolledBack, XAResource.TMSUCCESS);
            resource.rollback(rolledBack);

            Xid committed = new TestXid();
            resource.start(committed, XAResource.TMNOFLAGS);
            // The same XA receiver gets the rolled-back message again, now in a new branch.
            Message again = xaReceiver.receive(5000);
            assertEquals("consumed", text(again));
            assertTrue("not marked redelivered", again.getJMSRedelivered());
            resource.end(committed, XAResource.TMSUCCESS);
            resource.commit(committed, true);
            // Closed before the check, so only the plain receiver below reads from QUEUE2.
            xaReceiver.close();

            // Null here shows the committed receive consumed the message; anything left over would
            // be received.
            assertNull("consumed message still there after commit", receiver(connection, "QUEUE2").receive(300));
        }
        finally
        {
            xaConnection.close();
            connection.close();
        }
    }

    @Test
    public void preparedBranchIsRecoveredAndCommitted() throws Exception
    {
        // Two-phase path with recovery: the branch is prepared on one connection, found through
        // recover on a second connection and committed there with onePhase false.
        XAQueueConnection xaConnection = xaQueueConnection();
        QueueConnection connection = queueConnection();
        try
        {
            XAQueueSession session = xaConnection.createXAQueueSession();
            XAResource resource = session.getXAResource();
            MessageProducer sender = session.getQueueSession().createSender((Queue) s_context.lookup("QUEUE3"));
            QueueReceiver receiver = receiver(connection, "QUEUE3");

            Xid xid = new TestXid();
            resource.start(xid, XAResource.TMNOFLAGS);
            sender.send(session.createTextMessage("two-phase"));
            resource.end(xid, XAResource.TMSUCCESS);
            // XA_OK rather than XA_RDONLY, because the branch did send a message.
            assertEquals(XAResource.XA_OK, resource.prepare(xid));
            try
            {
                // A one-phase commit is for branches never prepared; the resource must throw, and
                // the branch stays prepared for the recovery below.
                resource.commit(xid, true);
                fail("one-phase commit of a prepared branch");
            }
            catch (XAException e)
            {
            }

            // a resource of another connection, as a recovering transaction manager has
            XAQueueConnection other = xaQueueConnection();
            try
            {
                // This resource belongs to a connection that never saw the branch, so recover is
                // its only source for the Xid.
                XAResource recovering = other.createXAQueueSession().getXAResource();
                // TMSTARTRSCAN starts a new scan; find picks this test's branch out of any other
                // prepared branches the server returns.
                Xid recovered = find(recovering.recover(XAResource.TMSTARTRSCAN), xid);
                assertNotNull("prepared branch not recovered", recovered);
                assertNull("visible before commit", receiver.receive(300));
                // onePhase is false, as a prepared branch needs, and the Xid is the one recover
                // returned, not the TestXid.
                recovering.commit(recovered, false);
                // A fresh scan after the commit must no longer list the branch.
                assertNull("committed branch still recovered", find(recovering.recover(XAResource.TMSTARTRSCAN), xid));
            }
            finally
            {
                other.close();
            }
            // Received only now, after the commit on the other connection, so the prepared work
            // outlived the refused one-phase commit.
            assertEquals("two-phase", text(receiver.receive(5000)));
        }
        finally
        {
            xaConnection.close();
            connection.close();
        }
    }

    @Test
    public void preparedBranchIsListedByTheAdminService() throws Exception
    {
        XAQueueConnection xaConnection = xaQueueConnection();
        // The admin connection logs in with its own account, not the anonymous one the client
        // connections use.
        MQAdminConnection adminConnection = ((MQAdminConnectionFactory) s_context.lookup("ACF")).createMQAdminConnection("admin", "passwd");
        try
        {
            XAQueueSession session = xaConnection.createXAQueueSession();
            XAResource resource = session.getXAResource();
            Xid xid = new TestXid();
            resource.start(xid, XAResource.TMNOFLAGS);
            session.getQueueSession().createSender((Queue) s_context.lookup("QUEUE3")).send(session.createTextMessage("prepared"));
            resource.end(xid, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, resource.prepare(xid));

            MQAdminService admin = adminConnection.getMQAdminService();
            // getAllTransactions returns an Enumeration; Collections.list turns it into a list so
            // it can become the Xid[] that find takes.
            Xid[] prepared = (Xid[]) Collections.list(admin.getAllTransactions(IPelvibexConstants.PREPARED)).toArray(new Xid[0]);
            assertNotNull("prepared branch not listed", find(prepared, xid));
            assertEquals(IPelvibexConstants.PREPARED, admin.getTransactionStatus(xid));
            // Rolled back so the prepared branch and its message do not stay on QUEUE3, which the
            // read-only test later expects to be empty.
            resource.rollback(xid);
        }
        finally
        {
            adminConnection.close();
            xaConnection.close();
        }
    }

    /**
     * The server's error code under the client's XAException.
     */
    @Test
    public void joinedBranchCommitsTheWorkOfBothSessions() throws Exception
    {
        // Two sessions of one connection share a branch: a second TMNOFLAGS start with the same
        // Xid is refused with XAER_DUPID, and TMJOIN adds the second session. Prepare is refused
        // while either session has not ended.
        XAQueueConnection xaConnection = xaQueueConnection();
        QueueConnection connection = queueConnection();
        try
        {
            Queue queue = (Queue) s_context.lookup("QUEUE2");
            XAQueueSession first = xaConnection.createXAQueueSession();
            XAQueueSession second = xaConnection.createXAQueueSession();
            QueueReceiver receiver = receiver(connection, "QUEUE2");

            Xid xid = new TestXid();
            first.getXAResource().start(xid, XAResource.TMNOFLAGS);
            try
            {
                second.getXAResource().start(xid, XAResource.TMNOFLAGS);
                fail("second new branch of one Xid");
            }
            catch (XAException e)
            {
                assertEquals(XAException.XAER_DUPID, e.errorCode);
            }
            // TMJOIN makes the second session take part in the branch the first session started,
            // instead of opening a new one.
            second.getXAResource().start(xid, XAResource.TMJOIN);
            first.getQueueSession().createSender(queue).send(first.createTextMessage("first"));
            second.getQueueSession().createSender(queue).send(second.createTextMessage("second"));
            first.getXAResource().end(xid, XAResource.TMSUCCESS);
            try
            {
                first.getXAResource().prepare(xid);
                fail("prepared while the second session still works in the branch");
            }
            catch (XAException e)
            {
                assertEquals(XAException.XAER_PROTO, e.errorCode);
            }
            second.getXAResource().end(xid, XAResource.TMSUCCESS);
            // Prepare goes through the first session's resource and commit through the second's;
            // both act on the one branch named by the Xid.
            assertEquals(XAResource.XA_OK, first.getXAResource().prepare(xid));
            assertNull(receiver.receive(300));
            second.getXAResource().commit(xid, false);
            // Compared as a set, so the test does not depend on the order in which the two
            // messages arrive.
            Set texts = new HashSet();
            texts.add(text(receiver.receive(5000)));
            texts.add(text(receiver.receive(5000)));
            assertEquals(new HashSet(Arrays.asList(new String[] {"first", "second"})), texts);
        }
        finally
        {
            xaConnection.close();
            connection.close();
        }
    }

    @Test
    public void readOnlyAndFailedBranchesEndAtPrepare() throws Exception
    {
        // A branch with no work prepares as read-only and is gone afterwards. Commit, rollback and
        // prepare each refuse an Xid never started with XAER_NOTA. A branch ended with TMFAIL is
        // rolled back when prepare is called.
        XAQueueConnection xaConnection = xaQueueConnection();
        QueueConnection connection = queueConnection();
        try
        {
            XAQueueSession session = xaConnection.createXAQueueSession();
            XAResource resource = session.getXAResource();
            QueueReceiver receiver = receiver(connection, "QUEUE3");

            Xid readOnly = new TestXid();
            resource.start(readOnly, XAResource.TMNOFLAGS);
            resource.end(readOnly, XAResource.TMSUCCESS);
            // XA_RDONLY means there is nothing to commit, so the branch ends at prepare and the
            // commit below must find no branch.
            assertEquals(XAResource.XA_RDONLY, resource.prepare(readOnly));
            try
            {
                resource.commit(readOnly, false);
                fail("read-only branch still there after prepare");
            }
            catch (XAException e)
            {
                assertEquals(XAException.XAER_NOTA, e.errorCode);
            }
            Xid unknown = new TestXid();
            // i = 0, 1 and 2 try commit, rollback and prepare in turn on the never-started Xid,
            // and each must throw XAER_NOTA.
            for (int i = 0; i < 3; i++)
            {
                try
                {
                    if (i == 0)
                        resource.commit(unknown, true);
                    else if (i == 1)
                        resource.rollback(unknown);
                    else
                        resource.prepare(unknown);
                    fail("unknown branch completed");
                }
                catch (XAException e)
                {
                    assertEquals(XAException.XAER_NOTA, e.errorCode);
                }
            }

            Xid failed = new TestXid();
            resource.start(failed, XAResource.TMNOFLAGS);
            session.getQueueSession().createSender((Queue) s_context.lookup("QUEUE3")).send(session.createTextMessage("failed"));
            // TMFAIL marks the branch as failed, so it can no longer be prepared.
            resource.end(failed, XAResource.TMFAIL);
            try
            {
                resource.prepare(failed);
                fail("failed branch prepared");
            }
            catch (XAException e)
            {
                // XA_RBROLLBACK reports that the branch was rolled back instead of prepared, so
                // its send must not appear below.
                assertEquals(XAException.XA_RBROLLBACK, e.errorCode);
            }
            assertNull("sent in a failed branch", receiver.receive(300));
        }
        finally
        {
            xaConnection.close();
            connection.close();
        }
    }

    @Test
    public void topicPublishReachesSubscriberOnCommit() throws Exception
    {
        // An XA publish reaches a plain subscriber on another connection only once the branch
        // commits.
        XATopicConnection xaConnection = ((XATopicConnectionFactory) s_context.lookup("XATCF")).createXATopicConnection("anonymous", "anonymous");
        TopicConnection connection = ((TopicConnectionFactory) s_context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        try
        {
            TopicSession plain = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscriber is created and its connection started before publishing, because a
            // non-durable JMS subscriber gets only messages published while it exists.
            TopicSubscriber subscriber = plain.createSubscriber((Topic) s_context.lookup("TOPIC1"));
            connection.start();

            XATopicSession session = xaConnection.createXATopicSession();
            XAResource resource = session.getXAResource();
            MessageProducer publisher = session.getTopicSession().createPublisher(xaTopic("TOPIC1"));

            Xid xid = new TestXid();
            resource.start(xid, XAResource.TMNOFLAGS);
            publisher.send(session.createTextMessage("published"));
            resource.end(xid, XAResource.TMSUCCESS);
            assertNull("published before commit", subscriber.receive(300));
            resource.commit(xid, true);
            assertEquals("published", text(subscriber.receive(5000)));
        }
        finally
        {
            xaConnection.close();
            connection.close();
        }
    }

    @Test
    public void unifiedSessionCommitsQueueAndTopicWork() throws Exception
    {
        // One XASession from the unified factory sends to a queue and publishes to a topic in one
        // branch. Prepare and a two-phase commit then release both messages together.
        XAConnection xaConnection = ((XAConnectionFactory) s_context.lookup("XACF")).createXAConnection("anonymous", "anonymous");
        QueueConnection queueConnection = queueConnection();
        TopicConnection topicConnection = ((TopicConnectionFactory) s_context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        try
        {
            TopicSubscriber subscriber = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
                    .createSubscriber((Topic) s_context.lookup("TOPIC2"));
            topicConnection.start();
            QueueReceiver receiver = receiver(queueConnection, "QUEUE1");

            XASession session = xaConnection.createXASession();
            XAResource resource = session.getXAResource();
            MessageProducer toQueue = session.createProducer((Queue) s_context.lookup("QUEUE1"));
            MessageProducer toTopic = session.createProducer(xaTopic("TOPIC2"));

            Xid xid = new TestXid();
            resource.start(xid, XAResource.TMNOFLAGS);
            toQueue.send(session.createTextMessage("to queue"));
            toTopic.send(session.createTextMessage("to topic"));
            resource.end(xid, XAResource.TMSUCCESS);
            assertNull(receiver.receive(300));
            assertNull(subscriber.receive(300));
            // Both messages stayed hidden until this point, so this one branch covers the queue
            // send and the topic publish.
            assertEquals(XAResource.XA_OK, resource.prepare(xid));
            resource.commit(xid, false);
            assertEquals("to queue", text(receiver.receive(5000)));
            assertEquals("to topic", text(subscriber.receive(5000)));
        }
        finally
        {
            xaConnection.close();
            queueConnection.close();
            topicConnection.close();
        }
    }
}
