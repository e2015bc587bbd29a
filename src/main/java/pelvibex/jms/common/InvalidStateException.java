/*
 * Reports an object that is in the wrong state; each constructor hands its arguments straight to
 * PelvibexException.
 */
package pelvibex.jms.common;

/**
 * An object in the wrong state. Constructors as for PelvibexException.
 */
public class InvalidStateException extends PelvibexException
{
    public InvalidStateException(String errorCode)
    {
        super(errorCode);
    }

    public InvalidStateException(Throwable cause)
    {
        super(cause);
    }

    public InvalidStateException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public InvalidStateException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public InvalidStateException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * For example, args ("KEY", "a", "b") use "KEY" as the key with parameters a and b; with no
     * resource or registered text the message becomes "KEY a, b".
     */
    public InvalidStateException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
