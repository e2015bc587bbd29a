package pelvibex.jms.ex.krpc;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Test support for the client jobs over TCP: the server of the default deployment, started once
 * for the test class in a temporary folder and on a free port, and the client's JNDI context for
 * it (rtl.PelvibexInitialContextFactory, user anonymous).
 */
public abstract class ExServerTestBase
{
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    protected static DeploymentVariant s_variant;
    protected static ContainerServer s_server;
    protected static Context s_context;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_variant = new DeploymentVariant(null, s_folder.getRoot());
        s_server = s_variant.start();
        s_context = new InitialContext(ExConnectionManagerTest.environment(Integer.getInteger("PELVIBEX_PORT").intValue(),
                "anonymous"));
    }

    @AfterClass
    public static void stopServer()
    {
        if (s_server != null)
            s_server.shutdown();
        s_variant.restore();
    }
}
