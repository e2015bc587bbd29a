package pelvibex.jms.log;

/**
 * Server and component logger. Each level takes the source class, a message key and the
 * arguments of the message; a trailing Throwable is logged with its stack trace.
 */
public interface IPelvibexLogger
{
    void trace(Class src, String key, Object... args);

    void debug(Class src, String key, Object... args);

    void debug(Throwable throwable);

    void info(Class src, String key, Object... args);

    void warn(Class src, String key, Object... args);

    void error(Class src, String key, Object... args);

    void error(String message);

    void error(Throwable throwable);
}
