/*
 * Advisory message of type CSP_ERROR_MESSAGE that carries the exception from a failed CSP
 * transfer.
 */
package pelvibex.jms.runtime;

public class PelvibexCSPErrorEvent extends FMQAdvisoryMessage
{

	private Exception exception = null;

	public PelvibexCSPErrorEvent(Exception exception)
	{
		super(CSP_ERROR_MESSAGE);
		this.exception = exception;
	}

	public Exception getException()
	{
		return exception;
	}
}
