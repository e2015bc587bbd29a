package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

/**
 * Makes ILdapMQAdminConnection objects. The no-argument form uses the factory's current host, port
 * and credentials. The other form takes only a user name and password.
 */
public interface ILdapMQAdminConnectionFactory
{
	/**
	 * This method returns MQAdminConnection by using current (host,port,username,password).
	 * @throws PelvibexException
	 *
	 */
	public ILdapMQAdminConnection createMQAdminConnection()
			throws PelvibexException;

	/**
	 * This method returns MQAdminConnection by using (host,port,username,password) provided
	 * in parameters.
	 * @throws PelvibexException
	 *
	 */
	public ILdapMQAdminConnection createMQAdminConnection(String userName,
																						String password)
		throws PelvibexException;
}
