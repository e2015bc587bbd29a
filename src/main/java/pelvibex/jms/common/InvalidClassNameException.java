/*
 * Reports a configured class that cannot be loaded or cast; each of the six constructors forwards
 * directly to PelvibexException.
 */
package pelvibex.jms.common;

/**
 * A configured class cannot be loaded or cast. Constructors as for PelvibexException.
 */
public class InvalidClassNameException extends PelvibexException
{
    /**
     * errorCode is both the JMS error code and the message key; with no resource and no registered
     * text, the message is the code itself.
     */
    public InvalidClassNameException(String errorCode)
    {
        super(errorCode);
    }

    public InvalidClassNameException(Throwable cause)
    {
        super(cause);
    }

    public InvalidClassNameException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public InvalidClassNameException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public InvalidClassNameException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public InvalidClassNameException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
