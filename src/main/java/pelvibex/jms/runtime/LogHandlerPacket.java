package pelvibex.jms.runtime;

import java.util.logging.Handler;

/**
 * <p>UTILITY CLASS - Not meant to be used by PelvibexMQ users </p>
 */

class LogHandlerPacket
{
    /**
     * One handler together with its logger category. It serves as the key type in the table given
     * to JdkLoggingHelper.removeLogHandler.
     */
    String category;
    Handler handler;
}
