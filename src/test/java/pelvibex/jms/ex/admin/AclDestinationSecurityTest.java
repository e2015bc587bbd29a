/*
 * Shows that once ACL-based destination security is on, a queue's ACL limits what an authenticated
 * client may create on it. A class rule turns the server setting on for the whole class and puts
 * the old value back afterwards. Each test connects as "admin", gives a destination an ACL that
 * grants the anonymous user receiver creation alone, then connects as anonymous. Creating a
 * receiver works, while creating a sender or publisher, or sending through an unidentified one,
 * fails with ACCESS_DENIED_ERROR.
 */
package pelvibex.jms.ex.admin;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import pelvibex.jms.ex.krpc.ExServerTestBase;
import pelvibex.jms.runtime.admin.MQAdminConnection;
import pelvibex.jms.runtime.admin.MQRealmService;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A4 with the server setting ENABLE_ACL_BASED_DESTINATION_SECURITY on: the ACL the administrator
 * sets on a queue decides what a client user may create on it.
 */
public class AclDestinationSecurityTest extends ExServerTestBase
{
    /** the server of the class starts with the setting on (the rule wraps ExServerTestBase's start) */
    @ClassRule
    public static ExternalResource s_setting = new ExternalResource()
    {
        // The property's value before before() ran, or null when it was unset; after() uses it to
        // restore exactly that state.
        private String m_old;

        // Runs before the class's server starts, so the server reads the setting as "true".
        protected void before()
        {
            // System.setProperty returns the previous value, which is how the old state is
            // captured without a separate read.
            m_old = System.setProperty("ENABLE_ACL_BASED_DESTINATION_SECURITY", "true");
        }

        protected void after()
        {
            // System.setProperty throws NullPointerException for a null value, so a property that
            // was unset at the start has to be cleared instead.
            if (m_old == null)
                System.clearProperty("ENABLE_ACL_BASED_DESTINATION_SECURITY");
            else
                System.setProperty("ENABLE_ACL_BASED_DESTINATION_SECURITY", m_old);
        }
    };

    @Test
    public void senderTheQueueAclDoesNotGrantIsRefused() throws Exception
    {
        // Integer.getInteger reads the system property PELVIBEX_PORT, the port the test server
        // listens on.
        int port = Integer.getInteger("PELVIBEX_PORT").intValue();
        MQAdminConnection admin = ExAdminTest.connect(port, "admin", "passwd");
        assertTrue(admin.isACLBasedDestinationSecurityEnabled());
        MQRealmService realm = admin.getMQRealmService();
        // From here on, QUEUE2 grants the anonymous user CREATE_QUEUE_RECEIVER and nothing else.
        realm.setACL("QUEUE2", receiveOnlyAcl(realm, "Queue2Acl"));

        QueueConnection connection = ((QueueConnectionFactory) s_context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) s_context.lookup("QUEUE2");
        // Must succeed because the ACL grants it; this shows the ACL is applied per permission and
        // does not simply refuse the user.
        session.createReceiver(queue);
        try
        {
            session.createSender(queue);
            fail("the ACL of QUEUE2 does not grant anonymous CREATE_QUEUE_SENDER");
        }
        catch (JMSException e)
        {
            // The sender is created on the destination directly, so the refusal arrives as a
            // top-level JMSException without wrapping, unlike the unidentified producers below.
            assertEquals("ACCESS_DENIED_ERROR", e.getErrorCode());
        }
        connection.close();
        admin.close();
    }

    // a sender or publisher made without a destination is checked on the one the message names;
    // the client wraps the server's refusal in its send errors
    @Test
    public void unidentifiedProducerTheAclDoesNotGrantIsRefused() throws Exception
    {
        MQAdminConnection admin = ExAdminTest.connect(Integer.getInteger("PELVIBEX_PORT").intValue(), "admin", "passwd");
        MQRealmService realm = admin.getMQRealmService();
        Acl acl = receiveOnlyAcl(realm, "ReceiveOnlyAcl");
        // The same ACL object is set on a queue and on a topic; it grants CREATE_QUEUE_RECEIVER
        // only, so neither producer permission is granted.
        realm.setACL("QUEUE3", acl);
        realm.setACL("TOPIC3", acl);

        QueueConnection queueConnection = ((QueueConnectionFactory) s_context.lookup("QCF")).createQueueConnection("anonymous", "anonymous");
        TopicConnection topicConnection = ((TopicConnectionFactory) s_context.lookup("TCF")).createTopicConnection("anonymous", "anonymous");
        QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        try
        {
            // createSender(null) makes no check when it is created; the check happens when send
            // names QUEUE3.
            queueSession.createSender(null).send((Queue) s_context.lookup("QUEUE3"), queueSession.createTextMessage("unchecked"));
            fail("the ACL of QUEUE3 does not grant anonymous CREATE_QUEUE_SENDER");
        }
        catch (JMSException e)
        {
            // The client wraps the server's error in its own send error, so the code is taken from
            // the innermost linked JMSException.
            assertEquals("ACCESS_DENIED_ERROR", serverCode(e));
        }
        try
        {
            topicSession.createPublisher(null).publish((Topic) s_context.lookup("TOPIC3"), topicSession.createTextMessage("unchecked"));
            fail("the ACL of TOPIC3 does not grant anonymous CREATE_PUBLISHER");
        }
        catch (JMSException e)
        {
            assertEquals("ACCESS_DENIED_ERROR", serverCode(e));
        }
        topicConnection.close();
        queueConnection.close();
        admin.close();
    }

    /**
     * An ACL that grants anonymous CREATE_QUEUE_RECEIVER alone.
     */
    private static Acl receiveOnlyAcl(MQRealmService realm, String name) throws Exception
    {
        // The default ACL owner also acts as the caller of addEntry; java.security.acl.Acl accepts
        // changes only from an owner.
        Principal owner = realm.getDefaultAclOwner();
        Acl acl = realm.createAcl(name, owner);
        AclEntry entry = realm.createAclEntry();
        entry.setPrincipal(realm.getUser("anonymous"));
        entry.addPermission(realm.getPermission("CREATE_QUEUE_RECEIVER"));
        acl.addEntry(owner, entry);
        return acl;
    }

    /**
     * Follows getLinkedException while it is a JMSException and returns the code of the deepest
     * one reached. Example: a send error linking a JMSException with code ACCESS_DENIED_ERROR
     * returns that code; an exception with nothing linked returns its own code.
     */
    private static String serverCode(JMSException e)
    {
        while (e.getLinkedException() instanceof JMSException)
            e = (JMSException) e.getLinkedException();
        return e.getErrorCode();
    }
}
