package pelvibex.jms.gms.tgms.rdbms;

import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.ITGMSTransactionHelper;
import pelvibex.jms.rdbms.IDBManager;
import pelvibex.jms.services.msg.ICommonMessage;

import static com.pelvibex.container.StoreTestHost.message;
import static com.pelvibex.container.StoreTestHost.text;
import static org.junit.Assert.*;

/**
 * The database topic store, deployed by the host from the default deployment with the rdbms
 * variant (variants/tgms-rdbms.xml) and used through its service bean.
 */
public class GMSServiceMBeanTest
{
    private static final String TGMS = "Pelvibex.FMQ:ServiceType=TGMS";
    private static final String DB_MANAGER = "Pelvibex.FMQ:ServiceType=DBManager";

    @Rule
    public StoreTestHost m_host = new StoreTestHost("variants/tgms-rdbms.xml");

    private GMSServiceMBean restart() throws Exception
    {
        m_host.restart();
        return service();
    }

    private GMSServiceMBean service()
    {
        return (GMSServiceMBean) m_host.getObject(TGMS);
    }

    /**
     * The durable subscription s1 of client c1 on the topic, (re)activated; acknowledged with
     * purgeOnIndex (the sixth argument true would acknowledge every read at once).
     */
    private static IGMSSubscriber subscribe(IGMSTopic topic) throws Exception
    {
        return topic.createSubscriber("c1", "s1", "u1", null, false, false, false, 0);
    }

    /**
     * J-T1: a durable subscriber reads the messages stored after it subscribed, in order; after
     * a host restart it resumes after the last message it acknowledged, and the message it had
     * read without acknowledging comes again, marked redelivered.
     */
    @Test
    public void durableSubscriberResumesAfterRestart() throws Exception
    {
        IGMSTopic topic = service().createTopic("news");
        IGMSSubscriber sub = subscribe(topic);
        topic.storeMessage(message("m0"), 0);
        topic.storeMessage(message("m1"), 0);
        topic.storeMessage(message("m2"), 0);

        ICommonMessage m0 = sub.readNextMessage();
        assertEquals("m0", text(m0));
        sub.purgeOnIndex(m0.getGMSIndex());
        assertEquals("m1", text(sub.readNextMessage()));

        GMSServiceMBean service = restart();
        assertEquals("news", service.getSubscriptionTopicName("c1", "s1"));
        sub = subscribe(service.createTopic("news"));
        ICommonMessage m1 = sub.readNextMessage();
        assertEquals("m1", text(m1));
        assertTrue(m1.getJMSRedelivered());
        assertEquals("m2", text(sub.readNextMessage()));
        assertNull(sub.readNextMessage());
    }

    /**
     * Messages acknowledged by every subscription are deleted when the topic is loaded again;
     * new messages continue the index sequence after them.
     */
    @Test
    public void acknowledgedMessagesArePurgedOnLoad() throws Exception
    {
        IGMSTopic topic = service().createTopic("news");
        IGMSSubscriber sub = subscribe(topic);
        topic.storeMessage(message("m0"), 0);
        topic.storeMessage(message("m1"), 0);
        topic.storeMessage(message("m2"), 0);
        sub.purgeOnIndex(1);

        topic = restart().createTopic("news");
        assertEquals(1, topic.getNoOfUndeletedMessages());
        long index = topic.storeMessage(message("m3"), 0);
        assertEquals(3, index);
        sub = subscribe(topic);
        assertEquals("m2", text(sub.readNextMessage()));
        assertEquals("m3", text(sub.readNextMessage()));
    }

    /**
     * The index sequence survives restarts at its ends: a single stored message (index 0) is
     * read after a restart, and once it is acknowledged and purged, the next message stored
     * after another restart gets the next index and is read.
     */
    @Test
    public void indexSequenceContinuesAcrossRestarts() throws Exception
    {
        IGMSTopic topic = service().createTopic("news");
        subscribe(topic);
        topic.storeMessage(message("m0"), 0);

        IGMSSubscriber sub = subscribe(restart().createTopic("news"));
        ICommonMessage m0 = sub.readNextMessage();
        assertEquals("m0", text(m0));
        sub.purgeOnIndex(m0.getGMSIndex());

        topic = restart().createTopic("news");
        assertEquals(0, topic.getNoOfUndeletedMessages());
        assertEquals(1, topic.storeMessage(message("m1"), 0));
        assertEquals("m1", text(subscribe(topic).readNextMessage()));
    }

    /**
     * Subscriptions are listed by client after a restart; removeSubscriber removes one, and
     * deleteSelectedTopics deletes the topics whose names start with the prefix, messages and
     * subscriptions with them.
     */
    @Test
    public void subscriptionsAreListedRemovedAndTopicsDeleted() throws Exception
    {
        GMSServiceMBean service = service();
        IGMSTopic news = service.createTopic("news");
        subscribe(news).close();
        service.createTopic("weather").createSubscriber("c1", "s2", "u2", null, false, false, false, 0).close();
        news.storeMessage(message("m0"), 0);

        service = restart();
        assertEquals("c1", service.getClientIDs().nextElement());
        assertEquals(2, service.getSubscriberIDs("c1").size());
        assertEquals("weather", service.removeSubscriber("c1", "s2"));
        assertNull(service.getSubscriptionTopicName("c1", "s2"));

        service.deleteSelectedTopics("NE");
        service = restart();
        assertNull(service.getSubscriptionTopicName("c1", "s1"));
        assertEquals(0, service.createTopic("news").getNoOfUndeletedMessages());
    }

    /** Client ids that differ only in case belong to different clients. */
    @Test
    public void subscriptionsAreListedByExactClientID() throws Exception
    {
        GMSServiceMBean service = service();
        IGMSTopic news = service.createTopic("news");
        subscribe(news).close();
        news.createSubscriber("C1", "s2", "u2", null, false, false, false, 0).close();

        service = restart();
        assertEquals(1, service.getSubscriberIDs("c1").size());
        assertEquals("s1", service.getSubscriberIDs("c1").get(0));
    }

    /**
     * J-T4: a message stored through the transaction helper on the caller's connection becomes
     * readable only when the transaction commits; a rolled-back one never does.
     */
    @Test
    public void transactionalMessagesAreReadableAfterCommitOnly() throws Exception
    {
        GMSServiceMBean service = service();
        IGMSTopic topic = service.createTopic("orders");
        IGMSSubscriber sub = subscribe(topic);
        IDBManager db = (IDBManager) m_host.getResource(DB_MANAGER);
        ITGMSTransactionHelper helper = service.getTransactionHelper();

        Connection con = db.getJDBCConnection();
        helper.addMessage("orders", message("t1"), con, 7);
        assertNull(sub.readNextMessage());
        helper.commit(7, con);
        db.commitAndClose(con);
        assertEquals("t1", text(sub.readNextMessage()));

        con = db.getJDBCConnection();
        helper.addMessage("orders", message("t2"), con, 8);
        helper.rollback(8, con);
        db.close(con);
        assertNull(sub.readNextMessage());
        assertEquals(1, topic.getNoOfUndeletedMessages());
    }
}
