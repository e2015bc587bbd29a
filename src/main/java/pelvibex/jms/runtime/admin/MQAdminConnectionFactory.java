package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ResourceOverflownException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.AdminConnectionFactoryMetaData;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IAdminConnectionFactory;
import pelvibex.jms.util.Converter;

import java.util.Hashtable;

/**
 * This class connects to the JMS server and creates an AdminConnection to it and returns it. The AdminConnection can
 * be used to get various Service Objects for remote administration.
 *
 */
public class MQAdminConnectionFactory {
  private IAdminConnectionFactory adminConnectionFactory;
  private Hashtable icEnvironment;
  private String userName = null;
  private String password = null;

  /**
   * @param fAdminConnectionFactory AdminConnectionFactory interface - represents remote AdminConnectionFactory
   */
  public MQAdminConnectionFactory(IAdminConnectionFactory fAdminConnectionFactory) {
    this.adminConnectionFactory = fAdminConnectionFactory;
    // The factory must be an MQAdminConnectionFactoryProxy; any other implementation fails this
    // cast.
    icEnvironment = ((MQAdminConnectionFactoryProxy) adminConnectionFactory).getICEnvironment();
  }

  /**
   * @param fAdminConnectionFactory AdminConnectionFactory interface - represents remote AdminConnectionFactory
   * @param iCEnvironment           Environment used to connect to server
   */
  public MQAdminConnectionFactory(IAdminConnectionFactory fAdminConnectionFactory, Hashtable iCEnvironment) {
    this.adminConnectionFactory = fAdminConnectionFactory;
    this.icEnvironment = iCEnvironment;
  }

  /**
   * @param connectionFactoryMD ConnectionFactoryMD metadata
   */
  public MQAdminConnectionFactory(AdminConnectionFactoryMetaData connectionFactoryMD) {
    // Builds its own proxy from the metadata and takes the environment from that proxy.
    adminConnectionFactory = new MQAdminConnectionFactoryProxy(connectionFactoryMD, connectionFactoryMD.getFactoryMetadataParams());
    icEnvironment = ((MQAdminConnectionFactoryProxy) adminConnectionFactory).getICEnvironment();
  }

  /**
   * Returns the MetaData that was used to create the ConnectionFactory
   */
  public AdminConnectionFactoryMetaData getMetaData() {
    return (AdminConnectionFactoryMetaData) adminConnectionFactory.getMetaData();
  }

  /**
   * Creates a connection as ("anonymous","anonymous").
   *
   * @return MQAdminConnection (a connection object that connects to remote admin)
   * @exception <code>PelvibexException</code> in case of errors
   */
  public MQAdminConnection createMQAdminConnection() throws PelvibexException {
    return createMQAdminConnection(null, null);
  }

  /**
   * Creates a connection to the remote JMS Server as the user
   * represented by the userName and password.
   * @param userName user credentials
   * @param password user credentials
   * @return the admin connection
   * @exception <code>PelvibexException</code> in case of errors
   */
  public MQAdminConnection
      createMQAdminConnection (String userName, String password) throws PelvibexException
  {
    // Credentials are kept so reCreateConnection can log in again. Each call overwrites them, so
    // every connection from this factory revalidates as the most recent user.
    this.userName = Converter.toPelvibexJMSString(userName);
    this.password = password;

    IAdminConnection connection = createAdminConnection(Converter.toPelvibexJMSString(userName), password);
    return new MQAdminConnection(this, connection);
  }

  /**
   * Used by the MQAdminConnection to reAuthenticate itself
   */
  public IAdminConnection reCreateConnection() throws PelvibexException {
    // Both values must be set. If either is null, reconnection uses "anonymous" for both.
    if (userName != null && password != null)
      return
          adminConnectionFactory.createConnection(userName, password);
    else
      return
          adminConnectionFactory.createConnection("anonymous", "anonymous");
  }

  Hashtable getICEnvironment() {
    return icEnvironment;
  }

  private IAdminConnection createAdminConnection(String userName, String password)
      throws ResourceOverflownException, ConnectionFailedException, ThreadInterruptedException, UnsuccessfulOperationException, PelvibexException {
    // The memory check runs only for the proxy implementation and before the connection is opened.
    if (adminConnectionFactory instanceof MQAdminConnectionFactoryProxy)
      ((MQAdminConnectionFactoryProxy) adminConnectionFactory).checkServerMemoryAvailibilty();

    // A missing name or password turns both into "anonymous", the same rule reCreateConnection
    // applies.
    if (userName == null || password == null) {
      userName = "anonymous";
      password = "anonymous";
    }

    return adminConnectionFactory.createConnection(userName, password);
  }
}
