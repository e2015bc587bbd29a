package pelvibex.jms.log;

import pelvibex.jms.common.PelvibexException;

/**
 * Creates the named loggers of the server components.
 */
public interface IPelvibexLoggerFactory
{
    /**
     * The logger of the category, e.g. "Pelvibex.FMQ.Services.Qgms".
     */
    IPelvibexLogger getLogger(String category) throws PelvibexException;
}
