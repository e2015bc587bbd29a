package pelvibex.jms.util;

import pelvibex.jms.common.PelvibexException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Miscellaneous static helpers.
 */
public class Util
{
    private Util()
    {
    }

    /**
     * True if the running JVM (java.version) is at least the given dotted version, compared
     * number by number: "17.0.2" is at least "1.4".
     */
    public static boolean compareJavaVersion(String version)
    {
        int[] running = versionNumbers(System.getProperty("java.version"));
        int[] wanted = versionNumbers(version);
        int n = Math.max(running.length, wanted.length);
        for (int i = 0; i < n; i++)
        {
            int r = i < running.length ? running[i] : 0;
            int w = i < wanted.length ? wanted[i] : 0;
            if (r != w)
                return r > w;
        }
        return true;
    }

    /** Leading digits of each dot-separated part ("1.8.0_292" gives 1, 8, 0). */
    private static int[] versionNumbers(String version)
    {
        if (version == null)
            return new int[0];
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            int value = 0;
            String part = parts[i];
            for (int j = 0; j < part.length() && Character.isDigit(part.charAt(j)); j++)
                value = value * 10 + (part.charAt(j) - '0');
            numbers[i] = value;
        }
        return numbers;
    }

    /**
     * Puts every entry of source into target; a null source copies nothing.
     */
    public static void copyProperties(Hashtable source, Hashtable target)
    {
        if (source == null || target == null)
            return;
        Enumeration keys = source.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            target.put(key, source.get(key));
        }
    }

    /**
     * True if the error code of ex, or of a PelvibexException linked below it, equals code
     * (ignoring case).
     */
    public static boolean errorCodeMatches(String code, PelvibexException ex)
    {
        Exception current = ex;
        while (current instanceof PelvibexException)
        {
            PelvibexException pex = (PelvibexException) current;
            if (code != null && code.equalsIgnoreCase(pex.getErrorCode()))
                return true;
            if (pex.getLinkedException() == pex)
                break;
            current = pex.getLinkedException();
        }
        return false;
    }

    /**
     * Checks that expression is a valid arithmetic expression: decimal numbers (optionally with
     * an exponent), unary + and -, binary + - * / and parentheses. Throws PelvibexException when
     * it is not, or when it divides by zero.
     */
    public static void evaluateExpression(String expression) throws PelvibexException
    {
        if (expression == null)
            throw new PelvibexException("INVALID_EXPRESSION", "Expression is null");
        ExpressionParser parser = new ExpressionParser(expression);
        parser.parse();
    }

    /**
     * True if path is an absolute file path.
     */
    public static boolean isAbsolutePath(String path)
    {
        return new File(path).isAbsolute();
    }

    /**
     * One step of a timed wait on monitor, whose lock the caller holds: waits until notified or
     * until the deadline. The caller loops on its own condition around it.
     *
     * @param timeout the caller's whole timeout in milliseconds; 0 or less waits without limit
     * @param deadline System.currentTimeMillis() + timeout, taken when the caller began to wait
     * @return false if the deadline has passed or the thread was interrupted: the caller gives up
     */
    public static boolean waitUntil(Object monitor, long timeout, long deadline)
    {
        long wait = 0;
        if (timeout > 0)
        {
            wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
            {
                return false;
            }
        }
        try
        {
            monitor.wait(wait);
        }
        catch (InterruptedException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Recursive-descent evaluator used by evaluateExpression.
     */
    private static class ExpressionParser
    {
        private final String m_text;
        private int m_pos;

        ExpressionParser(String text)
        {
            m_text = text;
        }

        double parse() throws PelvibexException
        {
            double value = parseSum();
            skipSpaces();
            if (m_pos != m_text.length())
                throw error();
            return value;
        }

        private double parseSum() throws PelvibexException
        {
            double value = parseProduct();
            while (true)
            {
                skipSpaces();
                if (accept('+'))
                    value += parseProduct();
                else if (accept('-'))
                    value -= parseProduct();
                else
                    return value;
            }
        }

        private double parseProduct() throws PelvibexException
        {
            double value = parseUnary();
            while (true)
            {
                skipSpaces();
                if (accept('*'))
                    value *= parseUnary();
                else if (accept('/'))
                {
                    double divisor = parseUnary();
                    if (divisor == 0)
                        throw error();
                    value /= divisor;
                }
                else
                    return value;
            }
        }

        private double parseUnary() throws PelvibexException
        {
            skipSpaces();
            if (accept('+'))
                return parseUnary();
            if (accept('-'))
                return -parseUnary();
            if (accept('('))
            {
                double value = parseSum();
                skipSpaces();
                if (!accept(')'))
                    throw error();
                return value;
            }
            return parseNumber();
        }

        private double parseNumber() throws PelvibexException
        {
            int start = m_pos;
            while (m_pos < m_text.length() && (Character.isDigit(m_text.charAt(m_pos)) || m_text.charAt(m_pos) == '.'))
                m_pos++;
            if (m_pos < m_text.length() && (m_text.charAt(m_pos) == 'e' || m_text.charAt(m_pos) == 'E'))
            {
                m_pos++;
                if (m_pos < m_text.length() && (m_text.charAt(m_pos) == '+' || m_text.charAt(m_pos) == '-'))
                    m_pos++;
                while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
                    m_pos++;
            }
            if (start == m_pos)
                throw error();
            try
            {
                return Double.parseDouble(m_text.substring(start, m_pos));
            }
            catch (NumberFormatException e)
            {
                throw error();
            }
        }

        private boolean accept(char c)
        {
            if (m_pos < m_text.length() && m_text.charAt(m_pos) == c)
            {
                m_pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces()
        {
            while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos)))
                m_pos++;
        }

        private PelvibexException error()
        {
            return new PelvibexException("INVALID_EXPRESSION", "Invalid numeric expression: " + m_text);
        }
    }
}
