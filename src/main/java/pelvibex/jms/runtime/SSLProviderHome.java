package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidClassNameException;

/**
 * Facilitates creation of an SSL provider so that the appropriate
 * security provider can be used. It provides a handle to an
 * ISSLProviderHandle implementation loaded by class name.
 */

public class SSLProviderHome implements RtlErrorCodes
{

	/*
	 * Returns the provider specific instance for this home
	 */
	public ISSLProviderHandle createSSLProvider(String className) throws PelvibexException
	{
		try
		{
			// The named class needs a public no-argument constructor and must implement
			// ISSLProviderHandle. A null name, a missing class and a failing constructor all end
			// in the catch below, with the cause kept.
			return (ISSLProviderHandle)Class.forName(className).newInstance();
		}
		catch(Throwable exception)
		{
			throw new InvalidClassNameException(SSLProviderHome.class, ERR_UNABLE_TO_LOAD_CLASS, "Class_name__",
												className, exception);
		}
	}
	

}
