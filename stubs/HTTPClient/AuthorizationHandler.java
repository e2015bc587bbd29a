/*
 * Stand-in for HTTPClient.AuthorizationHandler: supplies credentials when a server or proxy asks
 * for some that were not registered in AuthorizationInfo.
 */
package HTTPClient;

import java.net.PasswordAuthentication;

public interface AuthorizationHandler
{
    /** Credentials for the host, port, scheme ("Basic", "Digest") and realm, or null. */
    PasswordAuthentication getAuthorization(String host, int port, String scheme, String realm);
}
