/*
 * Serves as the JNDI InitialContextFactory that hands out PelvibexLDAPContext instances. Its
 * static block loads the same message bundles and error codes as the context class, so they are
 * ready even when this factory is the first class loaded.
 */
package pelvibex.jms.runtime.naming;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.rm.def.ResourceManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class PelvibexLDAPContextFactory implements InitialContextFactory {
    static {
        ResourceManager rb = ResourceManager.getResourceManager();
        rb.loadResourceFromPackage("pelvibex.jms.rtl", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.runtime", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.xml", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.db", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.services", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.common", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.util", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.trc", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.log", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.tm", "Bundle");
        rb.loadResourceFromPackage("pelvibex.jms.lm", "Bundle");
        PelvibexException.startup("pelvibex.jms.runtime.RtlErrorCodes");
    }

    /**
     * Returns a new context for each call; the context clones the environment, so contexts created
     * from the same table do not share later edits.
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
        return new PelvibexLDAPContext(env);
    }

}
