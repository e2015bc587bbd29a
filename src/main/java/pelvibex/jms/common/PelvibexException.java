package pelvibex.jms.common;

import javax.jms.JMSException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Base of every client and server error. Carries an error code (getErrorCode), a message built
 * from a message key and its arguments through FMQI18Nutil, a linked exception and, for errors
 * that came from the server, the server's stack trace as text.
 */
public class PelvibexException extends JMSException
{
    /** Code to readable text, filled by startup from error-code interfaces. */
    private static Hashtable s_errorTexts = new Hashtable();

    private String m_linkedStackTrace;

    /**
     * The string is both the error code and the message key.
     */
    public PelvibexException(String errorCode)
    {
        super(buildMessage(PelvibexException.class, errorCode, null), errorCode);
    }

    /**
     * Wraps a throwable; a JMSException keeps its error code.
     */
    public PelvibexException(Throwable cause)
    {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()),
              cause instanceof JMSException ? ((JMSException)cause).getErrorCode() : null);
        link(cause);
    }

    /**
     * An error code and a ready message, as the reply readers build it from the server's
     * exception name and detail. Without a message the code is looked up as a key.
     */
    public PelvibexException(String errorCode, String message)
    {
        super(message != null ? message : buildMessage(PelvibexException.class, errorCode, null), errorCode);
    }

    public PelvibexException(String errorCode, Throwable cause)
    {
        super(buildMessage(PelvibexException.class, errorCode, null), errorCode);
        link(cause);
    }

    public PelvibexException(String errorCode, String message, Throwable cause)
    {
        super(message != null ? message : buildMessage(PelvibexException.class, errorCode, null), errorCode);
        link(cause);
    }

    /**
     * Local errors: src is the class whose resources hold the message, errorCode the code. If the
     * first argument is a String it is the message key, otherwise the code is the key. The other
     * arguments fill the message; a trailing Throwable (or null) is the linked exception.
     */
    public PelvibexException(Class src, String errorCode, Object... args)
    {
        super(buildMessage(src, errorCode, args), errorCode);
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
            link((Throwable)args[args.length - 1]);
    }

    /**
     * Registers the error-code interface named: for each ERR_X constant whose interface also has
     * a constant X, the value of ERR_X (the code) maps to the value of X (its readable text); a
     * constant without the ERR_ prefix also maps its own name to its value. An unknown name is
     * ignored.
     */
    public static void startup(String interfaceName)
    {
        Class codes;
        try
        {
            codes = Class.forName(interfaceName);
        }
        catch (ClassNotFoundException e)
        {
            return;
        }
        Field[] fields = codes.getFields();
        Hashtable values = new Hashtable();
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].getType() != String.class || !Modifier.isStatic(fields[i].getModifiers()))
                continue;
            try
            {
                Object value = fields[i].get(null);
                if (value != null)
                    values.put(fields[i].getName(), value);
            }
            catch (IllegalAccessException e)
            {
                // not readable; skipped
            }
        }
        java.util.Enumeration names = values.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            if (name.startsWith("ERR_"))
            {
                Object text = values.get(name.substring(4));
                if (text != null)
                    s_errorTexts.put(values.get(name), text);
            }
        }
        names = values.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            if (!name.startsWith("ERR_") && !s_errorTexts.containsKey(name))
                s_errorTexts.put(name, values.get(name));
        }
    }

    /**
     * Stores the server-side stack trace sent with the error.
     */
    public void setLinkedStackTrace(String stackTrace)
    {
        m_linkedStackTrace = stackTrace;
    }

    /**
     * Prints this trace (with its cause), the linked exception when it is not the cause, and the
     * server-side stack trace.
     */
    public void printCompleteStackTrace()
    {
        printStackTrace();
        Exception linked = getLinkedException();
        if (linked != null && linked != getCause())
        {
            System.err.println("Linked exception:");
            linked.printStackTrace();
        }
        if (m_linkedStackTrace != null)
        {
            System.err.println("Server stack trace:");
            System.err.println(m_linkedStackTrace);
        }
    }

    private void link(Throwable cause)
    {
        if (cause == null)
            return;
        if (cause instanceof Exception)
            setLinkedException((Exception)cause);
        initCause(cause);
    }

    /**
     * The message for (src, code, args): see the varargs constructor. A key with no resource
     * falls back to the registered text of the code table, then to the key and its arguments.
     */
    static String buildMessage(Class src, String errorCode, Object[] args)
    {
        String key = errorCode;
        int from = 0;
        int to = args == null ? 0 : args.length;
        if (to > 0 && args[0] instanceof String)
        {
            key = (String)args[0];
            from = 1;
        }
        if (to > from && (args[to - 1] instanceof Throwable || args[to - 1] == null))
            to--;
        Object[] params = new Object[to > from ? to - from : 0];
        if (params.length > 0)
            System.arraycopy(args, from, params, 0, params.length);
        if (key == null)
            return null;
        String pattern = FMQI18Nutil.lookup(src, key);
        if (pattern == null)
            pattern = (String)s_errorTexts.get(key);
        return FMQI18Nutil.format(key, pattern, params);
    }
}
