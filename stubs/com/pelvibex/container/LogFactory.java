// Stand-in for the JMX container host program (not in this project): the logger factory it hands
// to the components, here over java.util.logging.
package com.pelvibex.container;

import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One java.util.logging logger per category. A record is the message key followed by its
 * arguments; a trailing Throwable argument is logged as the record's exception. Levels: trace
 * FINEST, debug FINE, info INFO, warn WARNING, error SEVERE.
 */
public class LogFactory implements IPelvibexLoggerFactory
{
    // category -> IPelvibexLogger
    private Hashtable m_loggers = new Hashtable();

    public LogFactory()
    {
    }

    public synchronized IPelvibexLogger getLogger(String category)
    {
        IPelvibexLogger logger = (IPelvibexLogger) m_loggers.get(category);
        if (logger == null)
        {
            logger = new CategoryLogger(Logger.getLogger(category));
            m_loggers.put(category, logger);
        }
        return logger;
    }

    private static class CategoryLogger implements IPelvibexLogger
    {
        private Logger m_logger;

        CategoryLogger(Logger logger)
        {
            m_logger = logger;
        }

        public void trace(Class src, String key, Object... args)
        {
            log(Level.FINEST, src, key, args);
        }

        public void debug(Class src, String key, Object... args)
        {
            log(Level.FINE, src, key, args);
        }

        public void debug(Throwable throwable)
        {
            m_logger.log(Level.FINE, String.valueOf(throwable), throwable);
        }

        public void info(Class src, String key, Object... args)
        {
            log(Level.INFO, src, key, args);
        }

        public void warn(Class src, String key, Object... args)
        {
            log(Level.WARNING, src, key, args);
        }

        public void error(Class src, String key, Object... args)
        {
            log(Level.SEVERE, src, key, args);
        }

        public void error(String message)
        {
            m_logger.log(Level.SEVERE, message);
        }

        public void error(Throwable throwable)
        {
            m_logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
        }

        private void log(Level level, Class src, String key, Object[] args)
        {
            if (!m_logger.isLoggable(level))
                return;
            StringBuffer text = new StringBuffer(key);
            int count = (args == null) ? 0 : args.length;
            Throwable thrown = null;
            if (count > 0 && args[count - 1] instanceof Throwable)
            {
                thrown = (Throwable) args[count - 1];
                count--;
            }
            for (int i = 0; i < count; i++)
                text.append(i == 0 ? " " : ", ").append(args[i]);
            m_logger.logp(level, (src == null) ? null : src.getName(), null, text.toString(), thrown);
        }
    }
}
