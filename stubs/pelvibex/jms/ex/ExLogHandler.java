// Stand-in for the log handler of the MQ server ("the kernel", not in this project) that a client
// connection asks for to publish its log records on the server.
package pelvibex.jms.ex;

import pelvibex.jms.services.log2.IHandler;

import java.util.Properties;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Publishes the client's records to the server log, under the logger Pelvibex.FMQ.ClientLog. The
 * client's properties are not needed.
 */
public class ExLogHandler implements IHandler
{
    private int m_token;
    private Logger m_logger;
    private boolean m_closed = false;

    public ExLogHandler(int token, Properties props)
    {
        m_token = token;
        m_logger = Logger.getLogger("Pelvibex.FMQ.ClientLog");
    }

    public int getToken()
    {
        return m_token;
    }

    public void publish(LogRecord record)
    {
        if (!m_closed)
            m_logger.log(record);
    }

    public void close() throws SecurityException
    {
        m_closed = true;
    }
}
