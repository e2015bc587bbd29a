/*
 * Reports a blocking call that the user thread interrupted; each constructor hands its arguments
 * straight to PelvibexException without adding anything.
 */
package pelvibex.jms.common;

/**
 * A blocking call was interrupted by the user thread. Constructors as for PelvibexException.
 */
public class ThreadInterruptedException extends PelvibexException
{
    public ThreadInterruptedException(String errorCode)
    {
        super(errorCode);
    }

    /**
     * Wrapping an InterruptedException uses its message, or its toString when that is null, as the
     * text, and links it as both the cause and the linked exception.
     */
    public ThreadInterruptedException(Throwable cause)
    {
        super(cause);
    }

    public ThreadInterruptedException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public ThreadInterruptedException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ThreadInterruptedException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public ThreadInterruptedException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
