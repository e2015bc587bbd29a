/*
 * Checks how the client JNDI context handles a provider URL without needing a running server. Each
 * URL test builds an InitialContext through the Pelvibex factory and looks up a name. The port
 * comes from closedPort, so nothing is listening on it. A URL the context rejects fails with
 * InvalidArgumentException, and a URL it accepts gets as far as connecting and fails with
 * ConnectionFailedException, so the root cause shows which step stopped the lookup. The last test
 * checks that each modifying operation throws OperationNotSupportedException.
 */
package pelvibex.jms.rtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.junit.Test;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.InvalidArgumentException;

/**
 * Client JNDI rules that need no server: the context that rtl.PelvibexInitialContextFactory gives
 * checks PROVIDER_URL before it goes to the server, and is read-only.
 */
public class PelvibexInitialContextFactoryTest
{
    private static Context context(String providerUrl) throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, PelvibexInitialContextFactory.class.getName());
        // A null URL leaves PROVIDER_URL unset, which is the first refused case in
        // providerUrlsThatMustBeRefused.
        if (providerUrl != null)
            env.put(Context.PROVIDER_URL, providerUrl);
        return new InitialContext(env);
    }

    /** The root cause of the failed lookup: no server listens at any URL used here. */
    private static Throwable lookupFailure(String providerUrl) throws Exception
    {
        try
        {
            context(providerUrl).lookup("queue1");
        }
        catch (NamingException e)
        {
            // The JMS exception that the assertions classify is the root cause; the
            // NamingException only wraps it.
            return e.getRootCause();
        }
        fail("lookup succeeded with " + providerUrl);
        // Never reached, because fail throws AssertionError; the compiler still needs a return on
        // this path.
        return null;
    }

    private static int closedPort() throws Exception
    {
        // Port 0 asks the operating system for a free port, and closing the socket at once leaves
        // that port with nothing listening, so a connect attempt there is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void providerUrlsThatMustBeRefused() throws Exception
    {
        int port = closedPort();
        // Refused cases: no URL, an empty or blank one, a tcp or bare host:port form, no port or
        // an empty port, no host, a non-numeric port, a trailing path, and lists where the second
        // entry has a bad scheme or no port.
        String[] refused = {
            null, "", "   ", "tcp://127.0.0.1:" + port, "127.0.0.1:" + port, "http://127.0.0.1", "http://127.0.0.1:",
            "http://:" + port, "http://127.0.0.1:port", "http://127.0.0.1:" + port + "/",
            "http://127.0.0.1:" + port + ";ftp://127.0.0.1:" + port, "http://127.0.0.1:" + port + ";http://127.0.0.1",
        };
        for (int i = 0; i < refused.length; i++)
        {
            Throwable cause = lookupFailure(refused[i]);
            assertTrue(refused[i] + ": " + cause, cause instanceof InvalidArgumentException);
            // The error code pins the rejection to the URL check and not to some other invalid
            // argument.
            assertEquals(refused[i], "INVALID_PROVIDER_URL_ERROR", ((JMSException) cause).getErrorCode());
        }
    }

    /** A well-formed URL (or list of them, with blanks trimmed) passes the check and goes on to connect. */
    @Test
    public void wellFormedProviderUrlsPassTheCheck() throws Exception
    {
        int port = closedPort();
        // The second case has blanks around it and uses a host name, and the third is a list of
        // two closed ports; each must pass validation as a whole.
        String[] accepted = {
            "http://127.0.0.1:" + port, " http://localhost:" + port + " ", "http://127.0.0.1:" + port + ";http://127.0.0.1:" + closedPort(),
        };
        for (int i = 0; i < accepted.length; i++)
        {
            Throwable cause = lookupFailure(accepted[i]);
            // ConnectionFailedException means validation passed and the lookup failed only on
            // connecting.
            assertTrue(accepted[i] + ": " + cause, cause instanceof ConnectionFailedException);
        }
    }

    @Test
    public void contextIsReadOnly() throws Exception
    {
        Context ctx = context("http://127.0.0.1:" + closedPort());
        String[] names = {"bind", "rebind", "unbind", "rename", "createSubcontext", "destroySubcontext", "listBindings"};
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                // Index i matches names[i], so the failure message names the operation that was
                // let through; index 6, listBindings, falls to default.
                switch (i)
                {
                    case 0: ctx.bind("q", "v"); break;
                    case 1: ctx.rebind("q", "v"); break;
                    case 2: ctx.unbind("q"); break;
                    case 3: ctx.rename("q", "r"); break;
                    case 4: ctx.createSubcontext("q"); break;
                    case 5: ctx.destroySubcontext("q"); break;
                    default: ctx.listBindings("q"); break;
                }
                // The AssertionError from fail is not caught by the OperationNotSupportedException
                // handler, so an allowed operation fails the test.
                fail(names[i] + " was allowed");
            }
            catch (OperationNotSupportedException expected)
            {
            }
        }
    }
}
