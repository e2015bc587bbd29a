/*
 * Signals that a connection to the server was lost or could not be made, as a PelvibexException
 * subtype callers can catch on its own.
 */
package pelvibex.jms.common;

/**
 * The connection to the server is lost or cannot be made. Constructors as for PelvibexException.
 */
public class ConnectionFailedException extends PelvibexException
{
    public ConnectionFailedException(String errorCode)
    {
        super(errorCode);
    }

    public ConnectionFailedException(Throwable cause)
    {
        super(cause);
    }

    public ConnectionFailedException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public ConnectionFailedException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ConnectionFailedException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * For example, (C.class, "CODE", "KEY", 5, e) uses "KEY" as the message key and 5 as its one
     * argument, and links e as the cause.
     */
    public ConnectionFailedException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
