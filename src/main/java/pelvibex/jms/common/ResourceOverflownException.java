/*
 * Reports a buffer or queue limit that was exceeded; the constructors only forward to the matching
 * PelvibexException constructor.
 */
package pelvibex.jms.common;

/**
 * A buffer or queue limit is exceeded. Constructors as for PelvibexException.
 */
public class ResourceOverflownException extends PelvibexException
{
    public ResourceOverflownException(String errorCode)
    {
        super(errorCode);
    }

    public ResourceOverflownException(Throwable cause)
    {
        super(cause);
    }

    public ResourceOverflownException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public ResourceOverflownException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ResourceOverflownException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * Only the last argument is checked for a Throwable to link; a Throwable anywhere else stays
     * an ordinary message argument.
     */
    public ResourceOverflownException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
