/*
 * Reports a blocking operation that ran out of time; the constructors add nothing and forward
 * directly to PelvibexException.
 */
package pelvibex.jms.common;

/**
 * A blocking operation timed out. Constructors as for PelvibexException.
 */
public class OperationTimedOutException extends PelvibexException
{
    public OperationTimedOutException(String errorCode)
    {
        super(errorCode);
    }

    public OperationTimedOutException(Throwable cause)
    {
        super(cause);
    }

    public OperationTimedOutException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    /**
     * Unlike the three-argument form, this one always builds the message from errorCode; the cause
     * supplies only the cause and the linked exception.
     */
    public OperationTimedOutException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public OperationTimedOutException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public OperationTimedOutException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
