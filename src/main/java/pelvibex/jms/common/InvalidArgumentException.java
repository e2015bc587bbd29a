/*
 * Reports a bad argument or malformed property; it adds no state or behaviour to PelvibexException
 * and only forwards each constructor.
 */
package pelvibex.jms.common;

/**
 * A bad argument or malformed property. Constructors as for PelvibexException.
 */
public class InvalidArgumentException extends PelvibexException
{
    public InvalidArgumentException(String errorCode)
    {
        super(errorCode);
    }

    public InvalidArgumentException(Throwable cause)
    {
        super(cause);
    }

    public InvalidArgumentException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public InvalidArgumentException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public InvalidArgumentException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * A trailing Throwable in args becomes the cause, and also the linked exception when it is an
     * Exception; a trailing null is dropped from the message arguments and links nothing.
     */
    public InvalidArgumentException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
