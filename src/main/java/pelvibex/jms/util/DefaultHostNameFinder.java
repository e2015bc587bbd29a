package pelvibex.jms.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Finds the name of this host, used in place of "localhost" in connect URLs.
 */
public class DefaultHostNameFinder
{
    private DefaultHostNameFinder()
    {
    }

    /**
     * The local host's name, or "localhost" when it cannot be found.
     */
    public static String getDefaultHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
