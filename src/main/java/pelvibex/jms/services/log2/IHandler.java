package pelvibex.jms.services.log2;

import java.util.logging.LogRecord;

/**
 * This Interface is implemented by all PelvibexLoggingHandlers. 
 */
public interface IHandler  {
    public void publish(LogRecord record);
    public void close() throws SecurityException;
}
