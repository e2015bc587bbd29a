/*
 * Reports use of a closed session, connection, producer or stream; each constructor simply
 * forwards to PelvibexException.
 */
package pelvibex.jms.common;

/**
 * An operation on a closed session, connection, producer or stream. Constructors as for PelvibexException.
 */
public class ResourceClosedException extends PelvibexException
{
    public ResourceClosedException(String errorCode)
    {
        super(errorCode);
    }

    /**
     * A cause with no message still gives text, because toString is used: a bare IOException
     * yields "java.io.IOException", and a JMSException cause also passes its code on.
     */
    public ResourceClosedException(Throwable cause)
    {
        super(cause);
    }

    public ResourceClosedException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public ResourceClosedException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ResourceClosedException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public ResourceClosedException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
