/*
 * Advisory message of type CSP_STATE_CHANGED that reports whether a CSP transfer is in progress or
 * finished.
 */
package pelvibex.jms.runtime;

public class PelvibexCSPInfoEvent extends FMQAdvisoryMessage
{

	public static final int CSP_TRANSFERRING = 0;
	public static final int CSP_TRANSFERRED = 1;

	private int transferStatus;

	public PelvibexCSPInfoEvent(int transferStatus)
	{
		super(CSP_STATE_CHANGED);
		this.transferStatus = transferStatus;
	}

	public boolean isTransferring()
	{
		return (transferStatus == CSP_TRANSFERRING);
	}

	/**
	 * A status other than the two constants makes both predicates false.
	 */
	public boolean isTransferComplete()
	{
		return (transferStatus == CSP_TRANSFERRED);
	}
}
