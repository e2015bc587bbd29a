/*
 * Settings loaded for the naming manager. On top of the shared Config base, it holds a path and a
 * file name as plain properties with getters and setters.
 */
package pelvibex.jms.nm.xml.config;

import pelvibex.jms.config.Config;

public class NamingManagerConfig extends Config
{
    private String path;

    private String filename;

    public String getPath()
    {
        return path;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

}
