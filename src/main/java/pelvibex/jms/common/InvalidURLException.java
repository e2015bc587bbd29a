/*
 * Reports a malformed connect or provider URL; each constructor only delegates to the
 * PelvibexException constructor with the same parameters.
 */
package pelvibex.jms.common;

/**
 * A malformed connect or provider URL. Constructors as for PelvibexException.
 */
public class InvalidURLException extends PelvibexException
{
    public InvalidURLException(String errorCode)
    {
        super(errorCode);
    }

    public InvalidURLException(Throwable cause)
    {
        super(cause);
    }

    public InvalidURLException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public InvalidURLException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public InvalidURLException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * When the first argument is not a String, errorCode is the key, so (C.class, "BAD_URL", 7)
     * with no resource or registered text gives "BAD_URL 7".
     */
    public InvalidURLException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
