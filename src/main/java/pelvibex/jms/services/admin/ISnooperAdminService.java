package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;

/**
 * Controls message snooping per destination. Registering a destination and starting the snooper
 * are separate steps. startSnooperForAll acts only on destinations that have snooping enabled.
 * saveSnooperConfigurations writes the current settings to persistent storage.
 */
public interface ISnooperAdminService
{
  /**
   * Starts message snooper for all destinations having message
   * snooper enabled.
   *
   * @throws pelvibex.jms.common.PelvibexException exception is thrown incase of any operation failure
   */
  public void startSnooperForAll()
			throws PelvibexException;


  /**
   * Stops snoopers for all registered destinations.
   *
   * @throws pelvibex.jms.common.PelvibexException exception is thrown incase of any operation failure
   */
  public void stopSnooperForAll()
			throws PelvibexException;


  /**
   * Registers all destinations for snooping.
   *
   * @throws pelvibex.jms.common.PelvibexException exception is thrown incase of any operation failure
   */
  public void registerMessageSnooperForAll()
			throws PelvibexException;


  /**
   * This will unregister all the queues from the
   * snooping facility of the server.
   *
   * @throws pelvibex.jms.common.PelvibexException is thrown incase of any operation failure
   */
  public void unregisterMessageSnooperForAll()
			throws PelvibexException;

  /**
   * Registers the given destination for snooping.
   *
   * @param destinationName fully qualified name of the queue or topic
   * @throws pelvibex.jms.common.PelvibexException is thrown incase of any operation failure
   */
  public void registerMessageSnooperForDestination(String destinationName)
       throws PelvibexException;


  /**
   * Unregisters the given destination from the
   * snooping facility of the server.
   *
   * @param destinationName fully qualified name of the queue or topic
   * @throws pelvibex.jms.common.PelvibexException is thrown in case of any operation failure
   */
  public void unregisterMessageSnooperForDestination(String destinationName)
       			throws PelvibexException;


	/**
	 * Save the current snooper configuration to persistent storage.
	 *
	 * @throws PelvibexException
	 */
	public void saveSnooperConfigurations()
		throws PelvibexException;


	/**
	 * Returns enumeration of all the destinations that
	 * have been registered for snooping.
	 * Returns enumeration of Strings.
	 *
	 * @throws PelvibexException
	 */
	public Enumeration getRegisteredSnooperDestinations()
	    throws PelvibexException;


  /**
   * Returns whether the given destination is registered for snooping.
   *
   * @param destinationName fully qualified name of the snooper destination
   * @throws pelvibex.jms.common.PelvibexException is thrown in case of any operation failure
   */
  public boolean isDestinationRegistered(String destinationName)
       throws PelvibexException;



  /**
   * Returns whether the snooper has been started.
   *
   * @throws PelvibexException incase of any operation failure
   */
  public boolean isSnooperStarted()
			throws PelvibexException;



  /**
   * Returns the default snooper status for destinations of the given type.
   *
   * @throws pelvibex.jms.common.PelvibexException is thrown incase of any operation failure
   */
  public boolean getDefaultSnooperStatusOnDestinations(byte destinationType)
       throws PelvibexException;

  /**
   * Write side of getDefaultSnooperStatusOnDestinations. destinationType is the same byte code,
   * and toSet is the new default for destinations of that type.
   */
  public void setDefaultSnooperStatusOnDestinations(byte destinationType, boolean toSet)
     	throws PelvibexException;


  /**
   * Snooper destination used for queues, as a String. The topic counterpart follows.
   */
  public String getSnooperDestinationForQueues()
      throws PelvibexException;

	/**
	 * Topic counterpart of getSnooperDestinationForQueues.
	 */
	public String getSnooperDestinationForTopics()
    throws PelvibexException;
}
