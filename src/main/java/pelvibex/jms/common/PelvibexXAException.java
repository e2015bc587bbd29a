package pelvibex.jms.common;

import javax.transaction.xa.XAException;

/**
 * XA failure with an XA error code (XAException.errorCode) and a localized message.
 */
public class PelvibexXAException extends XAException
{
    /**
     * Wraps a PelvibexException with the XA code that its error code names (XAER_NOTA,
     * XAER_PROTO, XA_RBROLLBACK, ...), as a resource manager error (XAER_RMERR) otherwise.
     */
    public PelvibexXAException(Class src, PelvibexException cause)
    {
        super(cause == null ? null : cause.getMessage());
        errorCode = XAER_RMERR;
        if (cause != null)
        {
            initCause(cause);
            String code = cause.getErrorCode();
            try
            {
                if (code != null && code.startsWith("XA"))
                    errorCode = XAException.class.getField(code).getInt(null);
            }
            catch (Exception e)
            {
                // not an XAException code name: stays XAER_RMERR
            }
        }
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
