/*
 * Creates CSP connections and browsers by loading implementation classes by name through
 * reflection, and wraps any failure in InvalidClassNameException carrying the class name. Each
 * browser receives the manager's base path and a flag read from the LargeUTFInMsgSupported system
 * property.
 */
package pelvibex.jms.csp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidClassNameException;

import java.lang.reflect.Constructor;

public class CSPManager
{
	private String basePath = ".";
	
	public CSPManager(String basePath)
	{
		this.basePath = basePath;
	}
	
	public ICSPConnection createCSPConnection(String className) throws PelvibexException
	{
		try
		{
			Class clazz = Class.forName(className);
			// Requires a public no-argument constructor; a class that is not an ICSPConnection
			// fails the cast, and that error is wrapped just like a missing class.
			return (ICSPConnection)clazz.newInstance();			
		}	
		catch(Exception ex)
		{
			throw new InvalidClassNameException(
				"ERR_CSP_UNABLE_TO_LOAD_CLASS",
				" className " + className, ex);
		}
	}
	
	public ICSPBrowser createCSPBrowser() throws PelvibexException
	{
		String className = "pelvibex.jms.csp.def.CSPBrowser";
		return createCSPBrowser(className);
	}
	
	public ICSPBrowser createCSPBrowser(String className) throws PelvibexException
	{
		try
		{
			Class clazz = Class.forName(className);
			// Looks for a public (String, Boolean) constructor, which CSPBrowser provides; a class
			// without that exact signature fails here.
			Constructor constructor = clazz.getConstructor(new Class[] { Class.forName("java.lang.String"), Class.forName("java.lang.Boolean") });						
			return (ICSPBrowser)constructor.newInstance(new Object[] { basePath, isLargeUTFInMsgSupported() });			
		}	
		catch(Exception ex)
		{
			throw new InvalidClassNameException(
					"ERR_CSP_UNABLE_TO_LOAD_CLASS", " className " + className,
					ex);
		}
	}  

    private Boolean isLargeUTFInMsgSupported()
    {
        boolean largeUTFInMsgSupported = false;
        try
        {
            String flag = System.getProperty("LargeUTFInMsgSupported");
            // Only the text true, in any letter case, turns the flag on; a missing property, any
            // other text, or a Throwable from the lookup leaves it false.
            if (flag != null && flag.equalsIgnoreCase("true"))
                largeUTFInMsgSupported = true;

        }
        catch(Throwable e)
        {
        }
        return largeUTFInMsgSupported;
    }	
}
