package pelvibex.jms.common;

/**
 * An I/O failure while building or sending a request, or during the handshake. Constructors as for PelvibexException.
 */
public class IOOperationFailureException extends PelvibexException
{
    public IOOperationFailureException(String errorCode)
    {
        super(errorCode);
    }

    public IOOperationFailureException(Throwable cause)
    {
        super(cause);
    }

    public IOOperationFailureException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public IOOperationFailureException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public IOOperationFailureException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public IOOperationFailureException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
