/*
 * Reports an operation that the current state or mode does not allow; each constructor only
 * delegates to the matching PelvibexException constructor.
 */
package pelvibex.jms.common;

/**
 * An operation not allowed in the current state or mode. Constructors as for PelvibexException.
 */
public class IllegalOperationException extends PelvibexException
{
    public IllegalOperationException(String errorCode)
    {
        super(errorCode);
    }

    public IllegalOperationException(Throwable cause)
    {
        super(cause);
    }

    /**
     * A null message is built from errorCode as the key: first the resource text, then the
     * registered code text, and last the code itself.
     */
    public IllegalOperationException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public IllegalOperationException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public IllegalOperationException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public IllegalOperationException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
