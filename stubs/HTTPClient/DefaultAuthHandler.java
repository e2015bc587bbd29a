/*
 * Stand-in for HTTPClient.DefaultAuthHandler as changed in the modified HTTPClient library: it
 * answers every challenge with a fixed user and password instead of prompting.
 */
package HTTPClient;

import java.net.PasswordAuthentication;

public class DefaultAuthHandler implements AuthorizationHandler
{
    private final AuthorizationHandler m_previous;
    private final String m_user;
    private final String m_password;

    public DefaultAuthHandler(AuthorizationHandler previous, String user, String password)
    {
        m_previous = previous;
        m_user = user;
        m_password = password;
    }

    public PasswordAuthentication getAuthorization(String host, int port, String scheme, String realm)
    {
        if (m_user == null)
            return m_previous == null ? null : m_previous.getAuthorization(host, port, scheme, realm);
        return new PasswordAuthentication(m_user, m_password == null ? new char[0] : m_password.toCharArray());
    }
}
