package pelvibex.jms.jmx.authenticator;

import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import static org.junit.Assert.*;

/**
 * S6 (J-A1): JMX connector clients authenticated against the realm manager of the MQ server of
 * the default deployment (users of pelvibex-users.properties).
 */
public class FMQJmxAuthenticatorTest
{
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static DeploymentVariant s_deployment;
    private static ContainerServer s_server;
    private static FMQJmxAuthenticator s_authenticator;

    @BeforeClass
    public static void start() throws Exception
    {
        s_deployment = new DeploymentVariant(null, s_folder.getRoot());
        s_server = s_deployment.start();
        s_authenticator = new FMQJmxAuthenticator();
        s_authenticator.setRealmManager(s_server.getObject("Pelvibex.FMQ:ServiceType=RealmManager"));
    }

    @AfterClass
    public static void stop()
    {
        if (s_server != null)
            s_server.shutdown();
        if (s_deployment != null)
            s_deployment.restore();
    }

    /** A user of the realm with the right password gets a read-only subject of that name. */
    @Test
    public void realmUserIsAuthenticated()
    {
        Subject subject = s_authenticator.authenticate(new String[] { "admin", "passwd" });
        assertTrue(subject.isReadOnly());
        assertEquals(1, subject.getPrincipals().size());
        assertTrue(subject.getPrincipals().contains(new JMXPrincipal("admin")));
    }

    /** A wrong password and credentials that are not {user, password} are refused. */
    @Test
    public void otherCredentialsAreRefused()
    {
        Object[] refused = { new String[] { "admin", "wrong" }, "admin/passwd" };
        for (int i = 0; i < refused.length; i++)
        {
            try
            {
                s_authenticator.authenticate(refused[i]);
                fail("authenticated with credentials " + i);
            }
            catch (SecurityException expected)
            {
            }
        }
    }
}
