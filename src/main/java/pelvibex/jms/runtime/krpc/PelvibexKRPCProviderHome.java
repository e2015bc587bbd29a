package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The <code>PelvibexKRPCProviderHome</code> class initializes KRPC Implementations and returns the
 * PelvibexKRPCProvider
 *
 */
public class PelvibexKRPCProviderHome implements RtlErrorCodes
{
	/**
	 * Constructor
	 */
	public PelvibexKRPCProviderHome()
	{

	}

	/**
	 * Creates a new KRPCProvider.
	 * @param connFactoryMetaData	ConnectionFactory Metadata
	 * @param config				Config parameters or properties.
	 * @param applyTimeout			Socket Timeout
	 * @return A new KRPCProvider
	 * @throws UnsuccessfulOperationException	If handshake failure
	 * @throws IOOperationFailureException			If I/O errors occur
	 */
	public PelvibexKRPCObject createPelvibexKRPCProvider(ConnectionFactoryMetaData connFactoryMetaData, Hashtable config, boolean applyTimeout) throws PelvibexException, IOException {

		PelvibexKRPCObject krpc ;

		// Only "HTTP", matched ignoring case, selects the HTTP helper. A missing key or any other
		// value falls back to TCP. config must not be null.
		String protocol = (String) config.get("TransportProtocol");

		//create the appropriate connection helper object
		if( protocol!= null &&  protocol.equalsIgnoreCase("HTTP"))
		{
			krpc= createConnectionHelper("pelvibex.jms.runtime.krpc.PelvibexHTTPConnectionHelper", connFactoryMetaData, config, applyTimeout);
		}
		else
		{
			krpc= createConnectionHelper("pelvibex.jms.runtime.krpc.PelvibexTCPConnectionHelper", connFactoryMetaData, config, applyTimeout);
		}
		return krpc;
	}

	/**
	 * Creates the appropriate PelvibexConnectionHelper depending on the protocol specified
	 * @param className
	 * @param info
	 * @param config
	 * @param applyTimeout
	 * @return PelvibexKRPCObject
	 * @throws PelvibexException
	 */
	private PelvibexKRPCObject createConnectionHelper(String className,ConnectionFactoryMetaData info,Hashtable config,boolean applyTimeout)throws PelvibexException
	{

		PelvibexConnectionHelper helper;
		try
		{
			// The helper class needs a public no-arg constructor. Exceptions and Errors are both
			// wrapped as UNABLE_TO_LOAD_CLASS.
			helper = (PelvibexConnectionHelper)Class.forName(className).newInstance();

		}
		catch (Exception exc)
		{
			throw new UnsuccessfulOperationException(PelvibexKRPCProviderHome.class, "UNABLE_TO_LOAD_CLASS", "Class_name_:_", className,exc);
		}
		catch (Throwable exc)
		{
			throw new UnsuccessfulOperationException(PelvibexKRPCProviderHome.class, "UNABLE_TO_LOAD_CLASS", "_Class_name_:_", className,exc);
		}
		// createKRPC also performs the handshake, so the object returned here is already connected
		// and initialized.
		return helper.createKRPC(info, config, applyTimeout);
	}

}
