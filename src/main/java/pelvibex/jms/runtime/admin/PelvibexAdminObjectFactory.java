/*
 * Builds admin connection factory objects from stored metadata. A static block runs once when the
 * class loads, so it runs before any createObject call. It loads resource bundles for the runtime
 * packages and then calls PelvibexException.startup with the runtime error-code class name.
 * createObject takes only admin metadata. It chooses a local factory from LPCUtil or a proxy, uses
 * the proxy when the local lookup returns null, and wraps the result in MQAdminConnectionFactory.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.rm.def.ResourceManager;
import pelvibex.jms.runtime.PelvibexObjectCreatorFactory;
import pelvibex.jms.services.admin.IAdminConnectionFactory;
import pelvibex.jms.util.LPCUtil;

import java.util.Enumeration;
import java.util.Hashtable;

public class PelvibexAdminObjectFactory implements PelvibexObjectCreatorFactory
{
    /** loads the resources used by the runtime */
    static
    {
        // The bundles load in the order listed, and error-code startup happens only after all of
        // them are loaded.
        ResourceManager rmg=ResourceManager.getResourceManager();
        rmg.loadResourceFromPackage("pelvibex.jms.rtl","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.runtime","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.xml","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.db","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.services","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.common","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.util","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.trc","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.log","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.tm","Resources");
        rmg.loadResourceFromPackage("pelvibex.jms.lm","Resources");
        pelvibex.jms.common.PelvibexException.startup("pelvibex.jms.runtime.RtlErrorCodes");
    }

    public PelvibexAdminObjectFactory()
    {
    }

    public Object createObject(JMSMetaData jmsMetaData, Hashtable env)  throws PelvibexException
    {
        IAdminConnectionFactory adminFactory;
		AdminConnectionFactoryMetaData cf;
        Hashtable envCopy;

        // Metadata of any other type gives null rather than an exception.
        if(!(jmsMetaData instanceof AdminConnectionFactoryMetaData))
            return null;

		cf=(AdminConnectionFactoryMetaData)jmsMetaData;
        // The copy is made before the branch. LPCUtil receives the caller's original table, while
        // both proxy constructions and the local wrapper receive the copy.
        envCopy=copyEnvironment(env);
        if(cf.isForLPC())
        {
            adminFactory = LPCUtil.getAdminConnectionFactory(jmsMetaData.getName(), env);
        }
        else
            adminFactory = new MQAdminConnectionFactoryProxy(cf, envCopy);

		//if we could not get the factory from the above location lets try getting it
        //from where we can.
        if(adminFactory == null)
            adminFactory = new MQAdminConnectionFactoryProxy(cf, envCopy);

        // Only the local path passes the copied environment to the wrapper; the proxy path already
        // gave it to the proxy constructor.
        if(cf.isForLPC())
            return new MQAdminConnectionFactory(adminFactory, envCopy);
        else
            return new MQAdminConnectionFactory(adminFactory);
    }

	/**
	 * Makes a shallow copy, so keys and values are shared with the original table. A non-String
	 * key raises ClassCastException, and a null table raises NullPointerException. Both are caught
	 * and rethrown as UnsuccessfulOperationException.
	 */
	private Hashtable copyEnvironment(Hashtable old) throws UnsuccessfulOperationException, PelvibexException
	{
		Hashtable newEnv = new Hashtable ();
		try
		{
			Enumeration keys = old.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				newEnv.put(key, old.get(key));
			}
            return newEnv;
		}	
		catch(Exception e)
		{
	 		throw new UnsuccessfulOperationException (PelvibexAdminObjectFactory.class,
				"Error_cloning_the_IC_environment", e);
		}
	}
}
