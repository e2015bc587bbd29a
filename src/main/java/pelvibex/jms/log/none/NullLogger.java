package pelvibex.jms.log.none;

import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

/**
 * A logger that discards everything. It is also its own factory, so it can be given where a
 * component's setLogger takes a logger factory (the CSP local cache).
 */
public class NullLogger implements IPelvibexLogger, IPelvibexLoggerFactory
{
    public NullLogger()
    {
    }

    /**
     * Every category gets this logger.
     */
    public IPelvibexLogger getLogger(String category)
    {
        return this;
    }

    public void trace(Class src, String key, Object... args)
    {
    }

    public void debug(Class src, String key, Object... args)
    {
    }

    public void debug(Throwable throwable)
    {
    }

    public void info(Class src, String key, Object... args)
    {
    }

    public void warn(Class src, String key, Object... args)
    {
    }

    public void error(Class src, String key, Object... args)
    {
    }

    public void error(String message)
    {
    }

    public void error(Throwable throwable)
    {
    }
}
