// Stands in for the MQ server's handling of the files its managers keep their saved state in (the
// server is not in this project): the dispatcher, snooper and trace managers' ConfigFile.
package pelvibex.jms.ex;

import pelvibex.jms.common.PelvibexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A manager's saved state as a properties file, plain or XML. A file that cannot be read or
 * written is the manager's error: its class and code, with the file and the cause.
 */
public class ExSettingsFile
{
    private ExSettingsFile()
    {
    }

    public static Properties load(File file, boolean xml, Class owner, String errorCode) throws PelvibexException
    {
        Properties properties = new Properties();
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                if (xml)
                    properties.loadFromXML(in);
                else
                    properties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException(owner, errorCode, file, e);
        }
        return properties;
    }

    /**
     * Writes the properties, making the file's folder first.
     */
    public static void save(Properties properties, File file, boolean xml, String comment, Class owner, String errorCode)
            throws PelvibexException
    {
        try
        {
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try
            {
                if (xml)
                    properties.storeToXML(out, comment);
                else
                    properties.store(out, comment);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException(owner, errorCode, file, e);
        }
    }
}
