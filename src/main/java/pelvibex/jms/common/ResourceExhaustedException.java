/*
 * Reports an empty resource pool; the constructors delegate to PelvibexException and add no
 * fields.
 */
package pelvibex.jms.common;

/**
 * A resource pool is empty. Constructors as for PelvibexException.
 */
public class ResourceExhaustedException extends PelvibexException
{
    public ResourceExhaustedException(String errorCode)
    {
        super(errorCode);
    }

    public ResourceExhaustedException(Throwable cause)
    {
        super(cause);
    }

    public ResourceExhaustedException(String errorCode, String message)
    {
        super(errorCode, message);
    }

    public ResourceExhaustedException(String errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    public ResourceExhaustedException(String errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    /**
     * src chooses where the text is looked up: resources loaded for its package or a parent
     * package come first, then the registered code texts.
     */
    public ResourceExhaustedException(Class src, String errorCode, Object... args)
    {
        super(src, errorCode, args);
    }
}
