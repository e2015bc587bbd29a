package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.JMSMetaData;

/** This is the connection factory to be used for getting the Direct
 * connection by the
 * administration clients. */
public interface IAdminConnectionFactory
{
  /**
   * Creates admin connection
   * @param userName
   * @param password
   * @throws PelvibexException
   */
  public IAdminConnection createConnection(String userName, String password) throws PelvibexException;

  /**
   * returns the meta data for the server instance remoted by the factory.
   *
   */
  public JMSMetaData getMetaData();
}
