// Stand-in for the settings of the MQ server's log manager (the server is not in this project).
package pelvibex.jms.log.def.config;

import pelvibex.jms.config.Config;

/**
 * Settings of LogManagerImpl: Path, the folder of the log files; FilePrefix, the start of their
 * names; NoOfFiles, how many files of each kind are kept; NoOfLinesPerFile, how many lines a file
 * takes before the next one is begun; Category, the log category whose records are written (with
 * the categories below it).
 */
public class LogConfig extends Config
{
    private String m_path = "logs";
    private String m_filePrefix = "mq";
    private int m_noOfFiles = 4;
    private int m_noOfLinesPerFile = 1000;
    private String m_category = "Pelvibex";

    public String getPath()
    {
        return m_path;
    }

    public void setPath(String path)
    {
        m_path = path;
    }

    public String getFilePrefix()
    {
        return m_filePrefix;
    }

    public void setFilePrefix(String filePrefix)
    {
        m_filePrefix = filePrefix;
    }

    public int getNoOfFiles()
    {
        return m_noOfFiles;
    }

    public void setNoOfFiles(int noOfFiles)
    {
        m_noOfFiles = noOfFiles;
    }

    public int getNoOfLinesPerFile()
    {
        return m_noOfLinesPerFile;
    }

    public void setNoOfLinesPerFile(int noOfLinesPerFile)
    {
        m_noOfLinesPerFile = noOfLinesPerFile;
    }

    public String getCategory()
    {
        return m_category;
    }

    public void setCategory(String category)
    {
        m_category = category;
    }
}
