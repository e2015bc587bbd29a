/*
 * Stand-in for HTTPClient.AuthorizationInfo: the registry of known credentials (per host, port,
 * scheme and realm) and of the handler asked when none is known.
 */
package HTTPClient;

import java.net.PasswordAuthentication;
import java.util.Enumeration;
import java.util.Vector;

public class AuthorizationInfo
{
    /** Entries {host, Integer port, scheme, realm, user, password}. */
    private static final Vector s_entries = new Vector();
    private static AuthorizationHandler s_handler = null;

    public static void addBasicAuthorization(String host, int port, String realm, String user, String password)
    {
        s_entries.addElement(new Object[] {host, new Integer(port), "Basic", realm, user, password});
    }

    public static void addDigestAuthorization(String host, int port, String realm, String user, String password)
    {
        s_entries.addElement(new Object[] {host, new Integer(port), "Digest", realm, user, password});
    }

    public static AuthorizationHandler getAuthHandler()
    {
        return s_handler;
    }

    public static void setAuthHandler(AuthorizationHandler handler)
    {
        s_handler = handler;
    }

    /**
     * Registered credentials matching the challenge (a null realm or port below 1 matches any),
     * else what the handler gives, else null.
     */
    static PasswordAuthentication findAuthorization(String host, int port, String scheme, String realm)
    {
        synchronized (s_entries)
        {
            for (Enumeration e = s_entries.elements(); e.hasMoreElements();)
            {
                Object[] entry = (Object[]) e.nextElement();
                int entryPort = ((Integer) entry[1]).intValue();
                if (entry[0] != null && ((String) entry[0]).equalsIgnoreCase(host)
                        && (entryPort < 1 || entryPort == port)
                        && ((String) entry[2]).equalsIgnoreCase(scheme)
                        && (entry[3] == null || entry[3].equals(realm)))
                {
                    String password = (String) entry[5];
                    return new PasswordAuthentication((String) entry[4], password == null ? new char[0] : password.toCharArray());
                }
            }
        }
        AuthorizationHandler handler = s_handler;
        return handler == null ? null : handler.getAuthorization(host, port, scheme, realm);
    }
}
