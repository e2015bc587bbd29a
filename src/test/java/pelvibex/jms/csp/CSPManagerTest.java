package pelvibex.jms.csp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;

import static org.junit.Assert.*;

/**
 * Client-side persistence (C13) through CSPManager, called the way the client repositories
 * (runtime.ptp.PTPClientRepository, runtime.pubsub.PubSubClientRepository) call it.
 */
public class CSPManagerTest
{
    private static final String CONNECTION_CLASS = "pelvibex.jms.csp.def.CSPConnection";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private String m_root;

    @Before
    public void setUp() throws Exception
    {
        m_root = m_tmp.newFolder("cspCache").getAbsolutePath();
    }

    /** Opens a store connection as the repositories' ensureConnection does. */
    private ICSPConnection connect(String connID) throws Exception
    {
        ICSPConnection c = new CSPManager(m_root).createCSPConnection(CONNECTION_CLASS);
        CSPConfiguration config = new CSPConfiguration();
        config.setRootPath(m_root);
        config.setConnID(connID);
        c.initialize(config);
        return c;
    }

    /** A text message as the repositories store it (toCSPStream). */
    private static byte[] message(String text) throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(false);
        msg.setText(text);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        msg.toCSPStream(new DataOutputStream(os));
        return os.toByteArray();
    }

    private static Vector list(Enumeration e)
    {
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        return v;
    }

    /** A group of a transacted session: count, then destination name and message per entry. */
    private static byte[] group(String[] dests, String[] texts) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(dests.length);
        for (int i = 0; i < dests.length; i++)
        {
            out.writeUTF(dests[i]);
            PelvibexTextMessage msg = new PelvibexTextMessage(false);
            msg.setText(texts[i]);
            msg.toCSPStream(out);
        }
        return os.toByteArray();
    }

    /**
     * J-C1: messages stored while offline survive closing and reopening the connection, are
     * replayed in order from the first deliverable index, and are gone once committed.
     */
    @Test
    public void storedMessagesSurviveReopenAndAreGoneAfterCommit() throws Exception
    {
        byte[] m1 = message("first");
        byte[] m2 = message("second");
        ICSPConnection c = connect("c1.ptp");
        c.storeData(m1, "Q1");
        c.storeData(m2, "Q1");
        c.close();

        c = connect("c1.ptp");
        assertEquals(Arrays.asList(new String[] { "Q1" }), list(c.destinations()));
        long id = c.getFirstDeliverableIndex("Q1");
        assertArrayEquals(m1, c.readData(id, "Q1"));
        c.commitData(id, "Q1");
        c.close();

        c = connect("c1.ptp");
        id = c.getFirstDeliverableIndex("Q1");
        assertEquals(1, c.getUndeletedRowCount("Q1"));
        assertArrayEquals(m2, c.readData(id, "Q1"));
        c.commitData(id, "Q1");
        assertNull(c.readData(id + 1, "Q1"));
        assertEquals(0, c.getUndeletedRowCount("Q1"));
        c.close();

        c = connect("c1.ptp");
        assertEquals(0, c.getUndeletedRowCount("Q1"));
        assertNull(c.readData(c.getFirstDeliverableIndex("Q1"), "Q1"));
        c.close();
    }

    /**
     * J-C2: the browser finds the connections by their folders, the destinations holding
     * messages, and the stored messages themselves.
     */
    @Test
    public void browserListsConnectionsDestinationsAndMessages() throws Exception
    {
        ICSPConnection c = connect("c1.ptp");
        c.storeData(message("hello"), "Q1");
        c.close();
        c = connect("c2.pubsub");
        c.storeData(message("news"), "T1");
        c.close();

        ICSPBrowser b = new CSPManager(m_root).createCSPBrowser();
        Vector conns = list(b.getAllConnections());
        assertEquals(2, conns.size());
        assertTrue(conns.contains("c1") && conns.contains("c2"));
        assertEquals(Arrays.asList(new String[] { "Q1" }), list(b.getQueuesForConnection("c1")));
        assertEquals(Arrays.asList(new String[] { "T1" }), list(b.getTopicsForConnection("c2")));

        Vector msgs = list(b.browseMessagesOnQueue("Q1"));
        assertEquals(1, msgs.size());
        assertEquals("hello", ((PelvibexTextMessage)msgs.elementAt(0)).getText());
        msgs = list(b.browseMessagesOnTopic("T1", "c2"));
        assertEquals(1, msgs.size());
        assertEquals("news", ((PelvibexTextMessage)msgs.elementAt(0)).getText());

        // a connection with both a queue and a topic store is listed once
        c = connect("c1.pubsub");
        c.storeData(message("more"), "T2");
        c.close();
        assertEquals(2, list(b.getAllConnections()).size());
    }

    /**
     * Groups of transacted sessions live in the "transactions" table: the browser lists the
     * destinations they name (also from the only, last row) and browses the entries of one
     * destination; committed rows are neither listed nor browsed.
     */
    @Test
    public void browserReadsTransactionGroupsAndSkipsCommittedRows() throws Exception
    {
        ICSPConnection c = connect("c1.ptp");
        c.storeData(message("gone"), "Q1");
        c.commitData(c.getFirstDeliverableIndex("Q1"), "Q1");
        c.storeData(group(new String[] { "Q2", "Q3" }, new String[] { "two", "three" }), CSPConfiguration.TRANSACTIONS);
        c.close();

        ICSPBrowser b = new CSPManager(m_root).createCSPBrowser();
        Vector queues = list(b.getQueuesForConnection("c1"));
        assertEquals(2, queues.size());
        assertTrue(queues.contains("Q2") && queues.contains("Q3"));
        assertFalse(b.browseMessagesOnQueue("Q1", "c1").hasMoreElements());
        Vector msgs = list(b.browseMessagesOnQueue("Q2", "c1"));
        assertEquals(1, msgs.size());
        assertEquals("two", ((PelvibexTextMessage)msgs.elementAt(0)).getText());
    }

    /**
     * purgeAllMessages empties every destination of the store, the ones this connection has
     * open and the ones it has not touched, for good.
     */
    @Test
    public void purgeEmptiesOpenAndUntouchedDestinations() throws Exception
    {
        ICSPConnection c = connect("c1.ptp");
        c.storeData(message("a"), "Q1");
        c.storeData(message("b"), "Q2");
        c.close();

        c = connect("c1.ptp");
        c.storeData(message("c"), "Q1");
        c.purgeAllMessages();
        c.close();

        c = connect("c1.ptp");
        assertEquals(0, c.getUndeletedRowCount("Q1"));
        assertEquals(0, c.getUndeletedRowCount("Q2"));
        c.close();
    }

    /**
     * A destination can be deleted; reading one the store does not have fails with
     * TABLE_NOT_FOUND, and an unknown connection class is refused.
     */
    @Test
    public void deletedAndUnknownDestinations() throws Exception
    {
        ICSPConnection c = connect("c1.ptp");
        c.storeData(message("a"), "Q1");
        c.storeData(message("b"), "Q2");
        c.deleteDestination("Q1");
        assertEquals(Arrays.asList(new String[] { "Q2" }), list(c.destinations()));
        try
        {
            c.readData(0, "Q1");
            fail();
        }
        catch (IllegalOperationException e)
        {
            assertEquals("TABLE_NOT_FOUND", e.getErrorCode());
        }
        c.close();

        try
        {
            new CSPManager(m_root).createCSPConnection("pelvibex.jms.csp.def.NoSuchConnection");
            fail();
        }
        catch (InvalidClassNameException e)
        {
            assertEquals("ERR_CSP_UNABLE_TO_LOAD_CLASS", e.getErrorCode());
        }
    }
}
