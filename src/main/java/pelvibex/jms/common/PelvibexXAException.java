package pelvibex.jms.common;

import javax.transaction.xa.XAException;

/**
 * XA failure with an XA error code (XAException.errorCode) and a localized message.
 */
public class PelvibexXAException extends XAException
{
    /**
     * Wraps a PelvibexException as a resource manager error (XAER_RMERR).
     */
    public PelvibexXAException(Class src, PelvibexException cause)
    {
        super(cause == null ? null : cause.getMessage());
        errorCode = XAER_RMERR;
        if (cause != null)
            initCause(cause);
    }

    /**
     * xaErrorCode is one of the XAException codes; key and args as for PelvibexException.
     */
    public PelvibexXAException(Class src, int xaErrorCode, String key, Object... args)
    {
        super(FMQI18Nutil.getL10NMsg(src, key, args));
        errorCode = xaErrorCode;
    }
}
