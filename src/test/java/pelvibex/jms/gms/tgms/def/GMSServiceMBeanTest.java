package pelvibex.jms.gms.tgms.def;

import org.junit.Rule;
import org.junit.Test;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.StoreTestHost;

import pelvibex.jms.gms.tgms.IGMSSubscriber;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.services.msg.ICommonMessage;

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
}
