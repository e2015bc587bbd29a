/*
 * Reports an operation that failed; each of the six constructors only delegates to
 * PelvibexException with the same arguments.
 */
package pelvibex.jms.common;

/**
 * An operation failed. Constructors as for PelvibexException.
 */
public class UnsuccessfulOperationException extends PelvibexException
{
    public UnsuccessfulOperationException(String errorCode)
    {
        super(errorCode);
    }

    public UnsuccessfulOperationException(Throwable cause)
    {
        super(cause);
    }

    public UnsuccessfulOperationException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public UnsuccessfulOperationException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public UnsuccessfulOperationException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * With null or empty args the message comes from errorCode alone and nothing is linked; a null
     * errorCode with no String first argument yields a null message.
     */
    public UnsuccessfulOperationException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
