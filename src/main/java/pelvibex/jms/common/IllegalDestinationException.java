/*
 * Reports an invalid destination; each constructor passes its arguments unchanged to
 * PelvibexException, which builds the message and links any cause.
 */
package pelvibex.jms.common;

/**
 * An invalid destination. Constructors as for PelvibexException.
 */
public class IllegalDestinationException extends PelvibexException
{
    public IllegalDestinationException(String errorCode)
    {
        super(errorCode);
    }

    /**
     * The message is the cause's message, or its toString when that is null; a JMSException cause
     * passes on its error code, and a null cause leaves both null.
     */
    public IllegalDestinationException(Throwable cause)
    {
        super(cause);
    }

    public IllegalDestinationException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public IllegalDestinationException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public IllegalDestinationException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public IllegalDestinationException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
