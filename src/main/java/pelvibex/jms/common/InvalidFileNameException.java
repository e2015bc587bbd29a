/*
 * Reports a bad spool file name or path for large messages; the constructors delegate to
 * PelvibexException without adding anything.
 */
package pelvibex.jms.common;

/**
 * A bad large-message spool file name or path. Constructors as for PelvibexException.
 */
public class InvalidFileNameException extends PelvibexException
{
    public InvalidFileNameException(String errorCode)
    {
        super(errorCode);
    }

    public InvalidFileNameException(Throwable cause)
    {
        super(cause);
    }

    public InvalidFileNameException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public InvalidFileNameException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    /**
     * The given message is kept and the cause is linked; only when message is null is the text
     * built from errorCode.
     */
    public InvalidFileNameException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public InvalidFileNameException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
