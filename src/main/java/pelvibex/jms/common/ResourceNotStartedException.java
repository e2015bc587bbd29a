/*
 * Reports a service that has not been started; each constructor passes its arguments unchanged to
 * PelvibexException.
 */
package pelvibex.jms.common;

/**
 * A service is not started. Constructors as for PelvibexException.
 */
public class ResourceNotStartedException extends PelvibexException
{
    /**
     * The string is both the code and the key; a null errorCode gives a null message and a null
     * code.
     */
    public ResourceNotStartedException(String errorCode)
    {
        super(errorCode);
    }

    public ResourceNotStartedException(Throwable cause)
    {
        super(cause);
    }

    public ResourceNotStartedException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public ResourceNotStartedException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ResourceNotStartedException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public ResourceNotStartedException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
