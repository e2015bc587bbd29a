package pelvibex.jms.runtime.naming;

import pelvibex.jms.common.PelvibexException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/** Provides a JNDI initial context to the client containing a data structure for binding and looking up Java objects.
 */
public class PelvibexInitialContextFactory implements InitialContextFactory
{
    /**
     * The error-code resource loads once, when the class initializes, before any context exists.
     */
    static
    {
        PelvibexException.startup("pelvibex.jms.runtime.RtlErrorCodes");
    }
    
    /** Retrieves a new JNDI context given a set of properties representing information about service provider.
     * @param props The properties that indicate the service provider preferences.
     * @throws NamingException If the JNDI context cannot be retrieved given the set of properties.
     * @return The JNDI context.
     */
    public Context getInitialContext(Hashtable props) throws NamingException
    {
        // Every call builds a new context from the given properties; nothing is cached.
        return new PelvibexJNDIContext(props);
    }
}
