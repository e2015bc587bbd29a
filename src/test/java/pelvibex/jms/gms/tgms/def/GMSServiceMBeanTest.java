package pelvibex.jms.gms.tgms.def;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.services.msg.ICommonMessage;

import static com.pelvibex.container.StoreTestHost.list;
import static com.pelvibex.container.StoreTestHost.message;
import static com.pelvibex.container.StoreTestHost.text;
import static org.junit.Assert.*;

/**
 * S2: the file topic store as the host deploys it by default, with a durable subscriber.
 */
public class GMSServiceMBeanTest
{
    private static final String TGMS = "Pelvibex.FMQ:ServiceType=TGMS";
    private static final String TOPIC = "JMSX_PM_TIDNEWS";

    @Rule
    public StoreTestHost m_host = new StoreTestHost();

    private static IGMSTopic topic(ContainerServer server) throws Exception
    {
        return ((GMSServiceMBean) server.getObject(TGMS)).createTopic(TOPIC);
    }

    /**
     * The durable subscription "sub" of client "client", without selector, not temporary, whose
     * messages are purged when acknowledged (GMSTopic's own parameters: client id, subscription
     * id, unique subscriber id, selector, noLocal, auto purge, temporary, connection type).
     */
    private static IGMSSubscriber subscribe(IGMSTopic topic) throws Exception
    {
        return topic.createSubscriber("client", "sub", "client-sub-1", null, false, false, false, 0);
    }

    @Test
    public void durableSubscriberResumesAfterAcknowledgedMessageAcrossRestart() throws Exception
    {
        IGMSTopic topic = topic(m_host.deploy(null));
        IGMSSubscriber subscriber = subscribe(topic);
        for (int i = 1; i <= 3; i++)
            topic.storeMessage(message("m" + i), 0);

        ICommonMessage first = subscriber.readNextMessage();
        assertEquals("m1", text(first));
        assertEquals("m2", text(subscriber.readNextMessage()));
        assertEquals("m3", text(subscriber.readNextMessage()));
        assertTrue(subscriber.purgeOnIndex(first.getGMSIndex()));

        subscriber = subscribe(topic(m_host.restart()));
        assertEquals("m2", text(subscriber.readNextMessage()));
        assertEquals("m3", text(subscriber.readNextMessage()));
        assertNull(subscriber.readNextMessage());
    }

    /** Client ids that differ only in case belong to different clients. */
    @Test
    public void subscriptionsAreListedByExactClientID() throws Exception
    {
        IGMSTopic topic = topic(m_host.deploy(null));
        subscribe(topic);
        topic.createSubscriber("CLIENT", "sub2", "client-sub-2", null, false, false, false, 0);

        GMSServiceMBean service = (GMSServiceMBean) m_host.getObject(TGMS);
        assertEquals(1, service.getSubscriberIDs("client").size());
        assertEquals("sub", service.getSubscriberIDs("client").get(0));
    }

    /** A topic with persistent messages only: the browser lists them and closes without error. */
    @Test
    public void browserListsPersistentMessagesOfTopicWithoutNonPersistentTable() throws Exception
    {
        ContainerServer server = m_host.deploy(null);
        IGMSTopic topic = topic(server);
        for (int i = 1; i <= 2; i++)
            topic.storeMessage(message("m" + i), 0);

        TopicBrowser browser = (TopicBrowser) ((GMSServiceMBean) server.getObject(TGMS)).createTopicBrowser("NEWS");
        Vector messages = list(browser);
        browser.closeBrowser();
        assertEquals(2, messages.size());
        assertEquals("m1", text((ICommonMessage) messages.get(0)));
        assertEquals("m2", text((ICommonMessage) messages.get(1)));
    }
}
