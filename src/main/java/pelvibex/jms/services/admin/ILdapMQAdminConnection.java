/*
 * Declares an admin connection that can be closed and report its current connect URL.
 */
package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

public interface ILdapMQAdminConnection
{
/** Closes the connection.
*/

  public void close() throws PelvibexException;

  public String getCurrentConnectURL();


}
