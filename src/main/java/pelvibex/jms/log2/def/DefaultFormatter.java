package pelvibex.jms.log2.def;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats client log records: the resolved message (resource key and parameters applied), with
 * the stack trace of a thrown exception after a line break and, when switched on, a timestamp in
 * front.
 */
public class DefaultFormatter extends Formatter
{
    private boolean m_useTimeStamp;

    public DefaultFormatter()
    {
    }

    /**
     * Switches the timestamp prefix; null counts as false.
     */
    public void useTimeStamp(Boolean useTimeStamp)
    {
        m_useTimeStamp = useTimeStamp != null && useTimeStamp.booleanValue();
    }

    public String format(LogRecord record)
    {
        StringBuffer text = new StringBuffer();
        if (m_useTimeStamp)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            text.append('[').append(dateFormat.format(new Date(record.getMillis()))).append("] ");
        }
        text.append(formatMessage(record));
        if (record.getThrown() != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);
            pw.close();
            text.append('\n').append(sw.toString());
        }
        return text.toString();
    }
}
