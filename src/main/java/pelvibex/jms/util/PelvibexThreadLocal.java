package pelvibex.jms.util;

/**
 * Per-thread holder (the HTTP transport keeps each thread's current request writer in one).
 */
public class PelvibexThreadLocal extends ThreadLocal
{
    public PelvibexThreadLocal()
    {
    }
}
