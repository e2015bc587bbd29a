// Stand-in for a log file writer of the MQ server's log manager (the server is not in this
// project).
package pelvibex.jms.log.def;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes the records of at least its level to a set of numbered files, prefix_kind_N.log: file 0
 * is written, and when it has taken its lines, every file moves up one number (the last is
 * dropped) and a new file 0 is begun. Each record is one line (time, level, category, message),
 * followed by the lines of its exception.
 */
class LogFileHandler extends Handler
{
    private File m_folder;
    private String m_name;
    private int m_files;
    private int m_linesPerFile;
    private Writer m_writer;
    private int m_lines;

    LogFileHandler(File folder, String name, int files, int linesPerFile, Level level)
    {
        m_folder = folder;
        m_name = name;
        m_files = files;
        m_linesPerFile = linesPerFile;
        setLevel(level);
        setFormatter(new Formatter()
        {
            public String format(LogRecord record)
            {
                StringBuffer text = new StringBuffer();
                text.append(new Date(record.getMillis())).append(' ').append(record.getLevel()).append(' ')
                        .append(record.getLoggerName()).append(": ").append(formatMessage(record)).append('\n');
                if (record.getThrown() != null)
                {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text.append(trace);
                }
                return text.toString();
            }
        });
    }

    File getFile(int fileNo)
    {
        return new File(m_folder, m_name + "_" + fileNo + ".log");
    }

    public synchronized void publish(LogRecord record)
    {
        if (!isLoggable(record))
            return;
        String text = getFormatter().format(record);
        int lines = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
                lines++;
        }
        try
        {
            if (m_writer != null && m_lines + lines > m_linesPerFile)
                rotate();
            if (m_writer == null)
            {
                m_writer = new OutputStreamWriter(new FileOutputStream(getFile(0), true), "UTF-8");
                m_lines = 0;
            }
            m_writer.write(text);
            m_writer.flush();
            m_lines += lines;
        }
        catch (IOException e)
        {
            reportError(null, e, java.util.logging.ErrorManager.WRITE_FAILURE);
        }
    }

    private void rotate() throws IOException
    {
        m_writer.close();
        m_writer = null;
        getFile(m_files - 1).delete();
        for (int i = m_files - 2; i >= 0; i--)
            getFile(i).renameTo(getFile(i + 1));
    }

    public void flush()
    {
    }

    public synchronized void close()
    {
        try
        {
            if (m_writer != null)
                m_writer.close();
        }
        catch (IOException e)
        {
        }
        m_writer = null;
    }
}
