// Stand-in for the log manager of the MQ server (not in this project), named by
// DefaultServerConfiguration.LOG_MANAGER: it writes the server's log to files, every record to the
// out log and warnings and errors also to the error log, and is the log admin service
// (ILogAdminService) that reads them back.
package pelvibex.jms.log.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.log.def.config.LogConfig;
import pelvibex.jms.services.admin.ILogAdminService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deployed as Pelvibex.FMQ:ServiceType=LogManager. The files are prefix_out_N.log and
 * prefix_err_N.log in the folder Path, N from 0 (the newest) to NoOfFiles - 1. The log service
 * answers for this server only, whatever server (provider) a request names.
 */
public class LogManagerImpl extends ComponentMBean implements ILogAdminService
{
    private LogConfig m_config;
    private Logger m_logger;
    private LogFileHandler m_out;
    private LogFileHandler m_err;

    public LogManagerImpl()
    {
    }

    public Object getResource()
    {
        return this;
    }

    public void createService() throws PelvibexException
    {
        m_config = (LogConfig) m_configurationManager.loadDMI(LogConfig.class.getName(), m_objectName);
        File folder = new File(m_config.getPath());
        folder.mkdirs();
        m_out = new LogFileHandler(folder, m_config.getFilePrefix() + "_out", m_config.getNoOfFiles(),
                m_config.getNoOfLinesPerFile(), Level.ALL);
        m_err = new LogFileHandler(folder, m_config.getFilePrefix() + "_err", m_config.getNoOfFiles(),
                m_config.getNoOfLinesPerFile(), Level.WARNING);
    }

    public void startService()
    {
        m_logger = Logger.getLogger(m_config.getCategory());
        m_logger.addHandler(m_out);
        m_logger.addHandler(m_err);
    }

    public void stopService()
    {
        m_logger.removeHandler(m_out);
        m_logger.removeHandler(m_err);
        m_out.close();
        m_err.close();
    }

    public String getOutLogString(int fileNo) throws PelvibexException
    {
        return read(m_out, fileNo, 0, Integer.MAX_VALUE);
    }

    public String getErrorLogString(int fileNo) throws PelvibexException
    {
        return read(m_err, fileNo, 0, Integer.MAX_VALUE);
    }

    public String getOutLogString(String provider, int fileNo) throws PelvibexException
    {
        return read(m_out, fileNo, 0, Integer.MAX_VALUE);
    }

    public String getErrorLogString(String provider, int fileNo) throws PelvibexException
    {
        return read(m_err, fileNo, 0, Integer.MAX_VALUE);
    }

    /**
     * The lines from startLine (0 = the first), at most lines of them.
     */
    public String getErrorLogString(String provider, int fileNo, int startLine, int lines) throws PelvibexException
    {
        return read(m_err, fileNo, startLine, lines);
    }

    public String getOutLogString(String provider, int fileNo, int startLine, int lines) throws PelvibexException
    {
        return read(m_out, fileNo, startLine, lines);
    }

    /**
     * The number of files of each kind that are kept.
     */
    public int getNoOfFiles()
    {
        return m_config.getNoOfFiles();
    }

    public int getNoOfErrorFiles()
    {
        return count(m_err);
    }

    public int getNoOfOutFiles()
    {
        return count(m_out);
    }

    public int getNoOfErrorFiles(String provider)
    {
        return count(m_err);
    }

    public int getNoOfOutFiles(String provider)
    {
        return count(m_out);
    }

    private int count(LogFileHandler handler)
    {
        int files = 0;
        while (files < m_config.getNoOfFiles() && handler.getFile(files).isFile())
            files++;
        return files;
    }

    /**
     * A file that is not written yet reads as "".
     */
    private String read(LogFileHandler handler, int fileNo, int startLine, int lines) throws PelvibexException
    {
        if (fileNo < 0 || fileNo >= m_config.getNoOfFiles())
            throw new PelvibexException(LogManagerImpl.class, "INVALID_LOG_FILE_NUMBER", "Invalid_log_file_number_", new Integer(fileNo));
        StringBuffer text = new StringBuffer();
        synchronized (handler)
        {
            File file = handler.getFile(fileNo);
            if (!file.isFile())
                return "";
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try
                {
                    String line;
                    for (int i = 0; (line = in.readLine()) != null && i - startLine < lines; i++)
                    {
                        if (i >= startLine)
                            text.append(line).append('\n');
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                throw new PelvibexException(LogManagerImpl.class, "LOG_FILE_NOT_READ", "Log_file_not_read_", file, e);
            }
        }
        return text.toString();
    }
}
