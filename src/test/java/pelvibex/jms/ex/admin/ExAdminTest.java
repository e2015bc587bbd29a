/*
 * Runs the administration jobs A1 to A8 against one server that the whole class shares, started
 * once in a temporary folder by DeploymentVariant and shut down and restored at the end. The
 * helpers context and connect build a JNDI context for a port and open an admin connection through
 * the "ACF" factory; the other admin test classes use them as well. Each test opens its own admin
 * connection, usually a client connection too, does the admin job, and checks the result from the
 * client side through JNDI and JMS. Because the server and its state are shared, tests delete what
 * they create and avoid depending on exact totals where other tests may add to them. The last test
 * drives the error codes the admin client meets.
 */
package pelvibex.jms.ex.admin;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.ex.krpc.ExConnectionManagerTest;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.md.ServerMetaData;
import pelvibex.jms.runtime.admin.MQAdminConnection;
import pelvibex.jms.runtime.admin.MQAdminConnectionFactory;
import pelvibex.jms.runtime.admin.MQAdminService;
import pelvibex.jms.runtime.admin.MQDispatcherService;
import pelvibex.jms.runtime.admin.MQLogService;
import pelvibex.jms.runtime.admin.MQMonitoringService;
import pelvibex.jms.runtime.admin.MQNamingService;
import pelvibex.jms.runtime.admin.MQRealmService;
import pelvibex.jms.runtime.admin.MQSnooperService;
import pelvibex.jms.runtime.admin.MQTraceService;

import java.io.File;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The administration jobs A1-A8 through the client's own admin classes (an MQAdminConnectionFactory
 * from JNDI), against the server deployed by the host with the default deployment, in a temporary
 * folder and on a free port; then the error paths the admin client meets.
 */
public class ExAdminTest
{
    /**
     * One folder for the whole class; the dispatcher test makes a second deployment in a subfolder
     * of it.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static DeploymentVariant s_variant;
    private static ContainerServer s_server;
    /**
     * Read from PELVIBEX_PORT before the server starts; every client and admin connection in the
     * class uses this port.
     */
    private static int s_port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_variant = new DeploymentVariant(null, s_folder.getRoot());
        s_port = Integer.getInteger("PELVIBEX_PORT").intValue();
        s_server = s_variant.start();
    }

    @AfterClass
    public static void stopServer()
    {
        // Skipped when startServer failed before the server existed; restore still runs.
        if (s_server != null)
            s_server.shutdown();
        s_variant.restore();
    }

    /**
     * The JNDI environment comes from ExConnectionManagerTest.environment for the given port and
     * the anonymous user; each call builds a new InitialContext.
     */
    static Context context(int port) throws NamingException
    {
        return new InitialContext(ExConnectionManagerTest.environment(port, "anonymous"));
    }

    /**
     * Looks up the admin factory bound as "ACF" and opens an admin connection with the given
     * credentials; a refused login surfaces here as a PelvibexException.
     */
    static MQAdminConnection connect(int port, String user, String password) throws Exception
    {
        MQAdminConnectionFactory factory = (MQAdminConnectionFactory) context(port).lookup("ACF");
        return factory.createMQAdminConnection(user, password);
    }

    private static MQAdminConnection admin() throws Exception
    {
        return connect(s_port, "admin", "passwd");
    }

    /**
     * Collects an enumeration into a List so the tests can use size and contains.
     */
    private static List list(Enumeration e)
    {
        return Collections.list(e);
    }

    private static void assertErrorCode(String code, PelvibexException e)
    {
        // The exception's toString is used as the failure message, so a wrong code also reports
        // the full exception.
        assertEquals(e.toString(), code, e.getErrorCode());
    }

    // A1, A2: the server configuration in effect, defaults overridden by the server's settings
    @Test
    public void adminConnectsAndReadsTheServerProperties() throws Exception
    {
        // Set before connecting and cleared right after the properties are read; the test expects
        // the value set here to appear in what getServerProperties returns.
        System.setProperty("INCLUDE_MESSAGEID", "true");
        MQAdminConnection connection = admin();
        Hashtable properties = connection.getServerProperties();
        System.clearProperty("INCLUDE_MESSAGEID");
        assertNotNull(properties.get("MAJOR_VERSION"));
        assertEquals("PelvibexMQ", properties.get("SERVER_ID"));
        assertEquals("true", properties.get("INCLUDE_MESSAGEID"));
        // The test expects this default with this exact upper-case spelling, as a string and not
        // as a Boolean.
        assertEquals("FALSE", properties.get("USE_SINGLE_SOCKET_FOR_SEND_RECEIVE"));
        connection.close();
    }

    // A2
    @Test
    public void createdQueueIsLookedUpCountedAndDeleted() throws Exception
    {
        MQAdminConnection connection = admin();
        MQAdminService admin = connection.getMQAdminService();
        QueueMetaData md = new QueueMetaData();
        md.setName("ADMINQ");
        admin.createQueue(md);

        Queue queue = (Queue) context(s_port).lookup("ADMINQ");
        QueueConnection client = ((QueueConnectionFactory) context(s_port).lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        try
        {
            QueueSession session = client.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            sender.send(session.createTextMessage("one"));
            sender.send(session.createTextMessage("two"));
            // Both messages are still on the queue, since no receiver was created, so the count is
            // exactly 2.
            assertEquals(2, admin.getNumberOfDeliverableMessages("ADMINQ"));
            // At least 1 rather than exactly 1, because the server is shared and other connections
            // may still be open.
            assertTrue(admin.getNoOfActiveClientConnections() >= 1);
        }
        finally
        {
            client.close();
        }
        // contains relies on QueueMetaData's equals; the test expects the created queue in the
        // list that elements returns for the byte value 101.
        assertTrue(list(admin.elements((byte) 101)).contains(md));

        admin.deleteQueue("ADMINQ");
        try
        {
            // After deleteQueue the name must be gone from JNDI as well, so the lookup has to
            // throw a NamingException.
            context(s_port).lookup("ADMINQ");
            fail("deleted queue looked up");
        }
        catch (NamingException expected)
        {
        }
        connection.close();
    }

    // A2: deleted rolled-back messages leave the depth right in both stores
    @Test
    public void depthAfterDeletingRolledBackMessages() throws Exception
    {
        MQAdminConnection connection = admin();
        MQAdminService admin = connection.getMQAdminService();
        QueueConnection client = ((QueueConnectionFactory) context(s_port).lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        try
        {
            Queue queue = (Queue) context(s_port).lookup("QUEUE3");
            // CLIENT_ACKNOWLEDGE: receive alone does not acknowledge, so all five messages remain
            // unacknowledged when the receiver is closed.
            QueueSession session = client.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            QueueSender sender = session.createSender(queue);
            // Messages 0 to 2 are persistent, "p-0" to "p-2", and 3 and 4 are non-persistent,
            // "n-0" and "n-1", all sent with priority 4 and time-to-live 0, so the two stores each
            // hold some of them.
            for (int i = 0; i < 5; i++)
                sender.send(session.createTextMessage(i < 3 ? "p-" + i : "n-" + (i - 3)),
                        i < 3 ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT, 4, 0);
            client.start();
            QueueReceiver receiver = session.createReceiver(queue);
            for (int i = 0; i < 5; i++)
                assertNotNull(receiver.receive(5000));
            receiver.close();

            // The test expects 4 of the 5 to be deleted and exactly one left deliverable, and the
            // receive below expects that one to be "p-2".
            assertEquals(4, admin.deleteMessagesOnQueue("QUEUE3", 0, 1, 0));
            assertEquals(1, admin.getNumberOfDeliverableMessages("QUEUE3"));
            assertEquals("p-2", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        }
        finally
        {
            client.close();
            connection.close();
        }
    }

    // C17: a queue whose metadata turns encryption on
    @Test
    public void encryptedQueueDeliversToTheFirstSynchronousReceive() throws Exception
    {
        MQAdminConnection connection = admin();
        QueueMetaData md = new QueueMetaData();
        md.setName("SECRETQ");
        // The queue's metadata turns on AES encryption with the given key.
        md.setEncryption("AES", "queue-key");
        connection.getMQAdminService().createQueue(md);
        QueueConnection client = ((QueueConnectionFactory) context(s_port).lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        try
        {
            QueueSession session = client.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = (Queue) context(s_port).lookup("SECRETQ");
            session.createSender(queue).send(session.createTextMessage("secret"));
            client.start();
            // The text read back has to equal what was sent, on the first synchronous receive
            // after start.
            assertEquals("secret", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        }
        finally
        {
            client.close();
            connection.close();
        }
    }

    // A durable subscription is known by its topic's name
    @Test
    public void durableSubscriptionIsFoundByItsTopic() throws Exception
    {
        MQAdminConnection connection = admin();
        MQAdminService admin = connection.getMQAdminService();
        TopicConnection client = ((TopicConnectionFactory) context(s_port).lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        // JMS requires a client ID to create a durable subscription, and the ID must be set before
        // the connection is used for anything else.
        client.setClientID("ADMINSUBCLIENT");
        TopicSession session = client.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Closing the subscriber does not end the subscription, so the admin calls below still
        // find it after the connection is closed.
        session.createDurableSubscriber((Topic) context(s_port).lookup("TOPIC2"), "KEPT").close();
        client.close();

        assertEquals("TOPIC2", admin.getSubscriptionTopicName("ADMINSUBCLIENT", "KEPT"));
        List subscriptions = list(admin.getDurableSubscribersForTopic("TOPIC2"));
        assertEquals(1, subscriptions.size());
        // Each element is a String array whose first item is the client ID and whose second is the
        // subscription name.
        assertEquals("ADMINSUBCLIENT", ((String[]) subscriptions.get(0))[0]);
        assertEquals("KEPT", ((String[]) subscriptions.get(0))[1]);
        // Removes the subscription so that it does not stay on the shared server.
        admin.unsubscribe("ADMINSUBCLIENT", "KEPT");
        connection.close();
    }

    // Topic connections are client connections too
    @Test
    public void topicConnectionsAreCountedAndTheirClientIDsListed() throws Exception
    {
        MQAdminConnection connection = admin();
        MQAdminService admin = connection.getMQAdminService();
        int before = admin.getNoOfActiveClientConnections();
        TopicConnection client = ((TopicConnectionFactory) context(s_port).lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        try
        {
            client.setClientID("ADMINPUBSUBCLIENT");
            // Exactly one more than the count taken before; this assumes no other connection opens
            // or closes on the shared server meanwhile.
            assertEquals(before + 1, admin.getNoOfActiveClientConnections());
            assertTrue(list(admin.getPubSubClientIDs()).contains("ADMINPUBSUBCLIENT"));
        }
        finally
        {
            client.close();
        }
        connection.close();
    }

    // A3
    @Test
    public void boundObjectIsSeenByJndiAndDestroyed() throws Exception
    {
        MQAdminConnection connection = admin();
        MQNamingService naming = connection.getMQNamingService();
        QueueMetaData md = new QueueMetaData();
        md.setName("NAMEDQ");
        // The metadata is bound under a name through the admin naming service, which returns true
        // on success.
        assertTrue(naming.bind("NAMEDQ", md));

        // The bound metadata has to be visible both to a client JNDI context and through the
        // naming service's own lookup, and each time it comes back as a Queue.
        assertEquals("NAMEDQ", ((Queue) context(s_port).lookup("NAMEDQ")).getQueueName());
        assertEquals("NAMEDQ", ((Queue) naming.lookup("NAMEDQ")).getQueueName());

        assertTrue(naming.destroy("NAMEDQ"));
        try
        {
            context(s_port).lookup("NAMEDQ");
            fail("destroyed object looked up");
        }
        catch (NamingException expected)
        {
        }
        connection.close();
    }

    // A3: a bind of what is no administered object fails and leaves JNDI as it was
    @Test
    public void failedBindLeavesNothingBehind() throws Exception
    {
        MQAdminConnection connection = admin();
        try
        {
            // A plain String is no administered object, so the bind is refused.
            connection.getMQNamingService().bind("PLAINTEXT", "text");
            fail("bound an object that is no administered object");
        }
        catch (PelvibexException expected)
        {
        }
        // Lists the root of a new client context and checks that the name appears nowhere in its
        // string form, so the failed bind bound nothing.
        assertFalse(list(context(s_port).list("")).toString().contains("PLAINTEXT"));
        connection.close();
    }

    // A4
    @Test
    public void usersGroupsAndAclsDecideWhoMayWhat() throws Exception
    {
        MQAdminConnection connection = admin();
        MQRealmService realm = connection.getMQRealmService();
        Principal alice = realm.createUser("alice", "secret");
        Principal bob = realm.createUser("bob", "other");
        Group team = realm.createGroup("team");
        assertTrue(team.addMember(alice));
        assertTrue(team.addMember(bob));
        assertTrue(realm.getGroup("team").isMember(bob));
        // A right password authenticates and a wrong one does not, and neither call throws.
        assertTrue(realm.authenticateUser("alice", "secret"));
        assertFalse(realm.authenticateUser("alice", "wrong"));

        // a new user connects as a client
        QueueConnectionFactory factory = (QueueConnectionFactory) context(s_port).lookup("QCF");
        // A newly created user can open a client connection at once.
        factory.createQueueConnection("alice", "secret").close();

        // the team may send to QUEUE1, except alice; alice may open admin connections
        Principal owner = realm.getDefaultAclOwner();
        Permission send = realm.getPermission("CREATE_QUEUE_SENDER");
        Acl acl = realm.createAcl("Queue1Acl", owner);
        AclEntry teamEntry = realm.createAclEntry();
        teamEntry.setPrincipal(team);
        teamEntry.addPermission(send);
        acl.addEntry(owner, teamEntry);
        AclEntry aliceEntry = realm.createAclEntry();
        aliceEntry.setPrincipal(alice);
        // This entry denies rather than grants. Under java.security.acl rules an individual's
        // negative permission overrides one granted through a group, so alice is refused while bob
        // keeps send through team.
        aliceEntry.setNegativePermissions();
        aliceEntry.addPermission(send);
        acl.addEntry(owner, aliceEntry);
        assertTrue(realm.setACL("QUEUE1", acl));

        Acl stored = realm.getAcl("QUEUE1");
        assertTrue(stored.checkPermission(bob, send));
        assertFalse(stored.checkPermission(alice, send));
        // The stored ACL is listed by the destination name it was set on, not by the name
        // "Queue1Acl" it was created with.
        assertTrue(list(realm.getAclNames()).contains("QUEUE1"));

        Acl adminAcl = realm.createAcl("AdminAcl", owner);
        AclEntry adminEntry = realm.createAclEntry();
        adminEntry.setPrincipal(alice);
        adminEntry.addPermission(realm.getPermission("CREATE_ADMIN_CONNECTION"));
        adminAcl.addEntry(owner, adminEntry);
        // An ACL set on the admin factory's name "ACF" and granting CREATE_ADMIN_CONNECTION lets
        // alice open admin connections; the next line checks this.
        realm.setACL("ACF", adminAcl);
        connect(s_port, "alice", "secret").close();

        // Removed again so that the shared server does not keep the extra admin grant.
        assertTrue(realm.removeACL("ACF"));
        assertTrue(realm.deleteUser("bob"));
        // Deleting a user also takes the user out of every group that holds it.
        assertFalse(realm.getGroup("team").isMember(bob));
        connection.close();
    }

    // A5
    @Test
    public void traceLevelIsSetAndServerLogIsRead() throws Exception
    {
        MQAdminConnection connection = admin();
        MQTraceService trace = connection.getMQTraceService();
        trace.trace("Pelvibex.FMQ.Services.PtP", 5);
        assertEquals(5, trace.getLevelForComponent("Pelvibex.FMQ.Services.PtP"));
        assertEquals(new Integer(5), trace.getAllTraceComponents().get("Pelvibex.FMQ.Services.PtP"));
        // The test expects trace level 5 to set the component's java.util.logging logger to
        // Level.FINE.
        assertEquals(Level.FINE, Logger.getLogger("Pelvibex.FMQ.Services.PtP").getLevel());
        // Level 0 puts the component's tracing back.
        trace.trace("Pelvibex.FMQ.Services.PtP", 0);

        MQLogService log = connection.getMQLogService();
        assertTrue(log.getNoOfOutFiles() >= 1);
        // The test expects the first out file to contain the deployment line of the admin service.
        assertTrue(log.getOutLog(0).indexOf("DEPLOYED Pelvibex.FMQ:ServiceType=AdminService") >= 0);
        connection.close();
    }

    // A6
    @Test
    public void snooperRegistersDestinationsAndSavesThem() throws Exception
    {
        MQAdminConnection connection = admin();
        MQSnooperService snooper = connection.getMQSnooperService();
        // Registered in lower case but found in upper case, so the test expects destination names
        // to be matched without regard to case.
        snooper.registerMessageSnooperForDestination("queue2");
        snooper.startSnooperForAll();
        assertTrue(snooper.isSnooperStarted());
        assertTrue(snooper.isDestinationRegistered("QUEUE2"));
        assertFalse(snooper.isDestinationRegistered("QUEUE3"));
        assertEquals("SYSTEM_MESSAGESNOOPER_QUEUE", snooper.getSnooperDestinationForQueues());

        // a message sent to QUEUE2 reaches it and, copied, the snooper queue
        Context context = context(s_port);
        QueueConnection client = ((QueueConnectionFactory) context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        QueueSession session = client.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) context.lookup("QUEUE2");
        session.createSender(queue).send(session.createTextMessage("seen"));
        client.start();
        assertEquals("seen", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        Queue copies = (Queue) context.lookup("SYSTEM_MESSAGESNOOPER_QUEUE");
        // The copy reaches the snooper queue with the same text, while the original is still
        // delivered to QUEUE2.
        assertEquals("seen", ((TextMessage) session.createReceiver(copies).receive(5000)).getText());
        client.close();
        snooper.saveSnooperConfigurations();
        // The configuration is saved under data/snooper.properties in the deployment folder.
        assertTrue(new File(s_folder.getRoot(), "data/snooper.properties").isFile());

        snooper.unregisterMessageSnooperForDestination("QUEUE2");
        snooper.stopSnooperForAll();
        assertFalse(snooper.isDestinationRegistered("QUEUE2"));
        connection.close();
    }

    // A7
    @Test
    public void dispatcherKeepsTheClusterAndItsPreferredServer() throws Exception
    {
        MQAdminConnection connection = admin();
        MQDispatcherService dispatcher = connection.getMQDispatcherService();
        URL local = new URL("http://localhost:" + s_port);
        // Before any change, the preferred server is the local one, identified by its URL with the
        // shared port.
        assertEquals(local, ((ServerMetaData) dispatcher.getPreferredServer()).getServerURL());

        URL other = new URL("http://otherhost:2856");
        ServerMetaData server = new ServerMetaData();
        server.setServerURL(other);
        // The added server is registered by URL with credentials and a protocol; nothing runs at
        // that address.
        dispatcher.addServerToCluster(server, "admin", "passwd", "TCP");
        dispatcher.setMaximumClientConnections(other, 10);
        dispatcher.setAsPreferredServer(other);
        ServerMetaData preferred = dispatcher.getPreferredServer();
        assertEquals(other, preferred.getServerURL());
        assertEquals(10, preferred.getMaxNoOfClientConnections());
        // Both servers are in the cluster, but only the local one is active, since otherhost does
        // not run.
        assertEquals(2, list(dispatcher.getServersInCluster()).size());
        assertEquals(1, list(dispatcher.getActiveServersInCluster()).size());

        // Removing the server leaves only the local one, which also undoes the preferred-server
        // change for later tests.
        dispatcher.removeServerFromCluster(other);
        assertEquals(1, list(dispatcher.getServersInCluster()).size());
        connection.close();
    }

    // A7: the client asks the server it connects to (request 5004) which server to use
    @Test
    public void clientsLandOnTheServerTheDispatcherChose() throws Exception
    {
        // Starts a second server in a subfolder of the class folder.
        DeploymentVariant variant = new DeploymentVariant(null, s_folder.newFolder("other"));
        // other is built from the PELVIBEX_PORT value read after the second variant is made, and
        // local from s_port; the test treats other as the second server.
        URL other = new URL("http://localhost:" + Integer.getInteger("PELVIBEX_PORT"));
        URL local = new URL("http://localhost:" + s_port);
        ContainerServer otherServer = variant.start();
        variant.restore();
        MQAdminConnection connection = admin();
        MQDispatcherService dispatcher = connection.getMQDispatcherService();
        try
        {
            ServerMetaData server = new ServerMetaData();
            server.setServerURL(other);
            dispatcher.setPreferredServer(server, "admin", "passwd", "TCP");
            Hashtable env = ExConnectionManagerTest.environment(s_port, "anonymous");
            // With this environment entry the client asks the server it connects to which server
            // to use, and is expected to end up on the preferred one, other.
            env.put("LookupPreferredServer", "true");
            QueueConnection preferred = ((QueueConnectionFactory) new InitialContext(env).lookup("QCF"))
                    .createQueueConnection("anonymous", "anonymous");
            dispatcher.setAsPreferredServer(local);
            // The local server now admits no client connections, so this connection, made through
            // the local port, is expected to land on other too.
            dispatcher.setMaximumClientConnections(local, 0);
            QueueConnection dispatched = ((QueueConnectionFactory) context(s_port).lookup("QCF")).createQueueConnection("anonymous", "anonymous");

            // both are connected to the other server: they lose their connection with it
            otherServer.shutdown();
            otherServer = null;
            assertConnectionLost(preferred);
            assertConnectionLost(dispatched);
        }
        finally
        {
            // -1 undoes the limit of 0 on the local server, so later tests can connect again; the
            // finally block runs this even when an assertion fails.
            dispatcher.setMaximumClientConnections(local, -1);
            dispatcher.removeServerFromCluster(other);
            connection.close();
            if (otherServer != null)
                otherServer.shutdown();
        }
    }

    /**
     * Any JMSException from createQueueSession counts as a lost connection; a session created
     * successfully fails the test.
     */
    private static void assertConnectionLost(QueueConnection connection)
    {
        try
        {
            connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            fail("connection kept after its server stopped");
        }
        catch (JMSException e)
        {
        }
    }

    // A8
    @Test
    public void monitorsAreAddedAndRemoved() throws Exception
    {
        MQAdminConnection connection = admin();
        MQMonitoringService monitoring = connection.getMQMonitoringService();
        monitoring.startSystemEvents();
        // Adds monitor 7 with the value 10000; removing it once succeeds and a second removal must
        // fail with MONITOR_DOES_NOT_EXIST.
        monitoring.addMonitor(7, 10000);
        monitoring.removeMonitor(7);
        try
        {
            monitoring.removeMonitor(7);
            fail("removed a monitor twice");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("MONITOR_DOES_NOT_EXIST", e);
        }
        monitoring.stopSystemEvents();
        connection.close();
    }

    @Test
    public void errorPathsTheAdminClientMeets() throws Exception
    {
        // bad password, and a user who is no administrator
        try
        {
            // A wrong password and a user without admin rights both give ACCESS_DENIED_ERROR.
            connect(s_port, "admin", "wrong").close();
            fail("connected with a bad password");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("ACCESS_DENIED_ERROR", e);
        }
        try
        {
            connect(s_port, "guest", "guest").close();
            fail("a plain user opened an admin connection");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("ACCESS_DENIED_ERROR", e);
        }

        // unknown destination
        MQAdminConnection connection = admin();
        MQAdminService admin = connection.getMQAdminService();
        try
        {
            admin.deleteQueue("NO_SUCH_QUEUE");
            fail("deleted an unknown queue");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("ADMINISTERED_OBJECT_DOESNOT_EXISTS", e);
        }
        try
        {
            // Naming a topic where a queue is needed gives the same code as a name that does not
            // exist.
            admin.getNumberOfDeliverableMessages("TOPIC1");
            fail("counted the messages of a topic as a queue");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("ADMINISTERED_OBJECT_DOESNOT_EXISTS", e);
        }

        // not owner: only an owner changes an ACL
        MQRealmService realm = connection.getMQRealmService();
        Acl acl = realm.createAcl("GuestAcl", realm.getDefaultAclOwner());
        AclEntry entry = realm.createAclEntry();
        entry.setPrincipal(realm.getUser("guest"));
        try
        {
            // The default owner owns the ACL, so addEntry called as guest throws
            // NotOwnerException.
            acl.addEntry(realm.getUser("guest"), entry);
            fail("a non-owner changed an ACL");
        }
        catch (NotOwnerException expected)
        {
        }
        try
        {
            realm.getUser("nobody");
            fail("an unknown user was found");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("USER_DOES_NOT_EXIST", e);
        }

        // a closed connection serves nothing
        connection.close();
        try
        {
            // admin was obtained before the close, and its calls must now fail with
            // CONNECTION_CLOSED.
            admin.getNoOfActiveClientConnections();
            fail("a closed connection answered");
        }
        catch (PelvibexException e)
        {
            assertErrorCode("CONNECTION_CLOSED", e);
        }
    }
}
