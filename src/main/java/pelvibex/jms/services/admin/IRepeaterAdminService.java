package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;

/**
 * This class is responsible for dispatching client connections to least loaded
 * server in the cluster.
 */
public interface IRepeaterAdminService
{
  /**
     Returns enumeration of all servers in the cluster.
   * @return Enumeration  means the method returns anything which supports next()
   * @throws PelvibexException
   *
   */
  public Enumeration getServersInCluster() throws PelvibexException;

  /**
   * Returns enumeration of all active servers in the cluster.
   *
   * @throws PelvibexException
   */
  public Enumeration getActiveServersInCluster()
      throws PelvibexException;

}
