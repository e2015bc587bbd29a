/*
 * Returns a static counter that rises by one per call; the method is synchronized, so concurrent
 * callers get distinct values, and the first call returns 1.
 */
package pelvibex.jms.services.msg;

public class MessageIDCounterGenerator
{
    private static int counter;
    public static synchronized int getMessageCounter()
    {
        counter++;
        return counter;
    }
}
