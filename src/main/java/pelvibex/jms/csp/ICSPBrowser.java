package pelvibex.jms.csp;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;

/**
 * Read-only access to data persisted under one base path, grouped by connection ID and
 * destination.
 */
public interface ICSPBrowser
{
	/**
	 * Use this method to get the list of all connectionIDs that have persisted data in
	 * Same Path
	 */
	public Enumeration getAllConnections()
        throws  PelvibexException;
                
	/** 
	 * Used to get the list of all topics of a particular connectionID
	 */
	public Enumeration getTopicsForConnection(String connectionID)
        throws  PelvibexException;		
	
	/** 
	 * Used to get the list of all queues of a particular connectionID 
	 */
	public Enumeration getQueuesForConnection(String connectionID)
        throws  PelvibexException;			
	
	/**
	 * This method is expensive. It is suggested that use one of the browse method to 
	 * browse messages on queue
	 */
	public Enumeration browseMessagesOnQueue(String queueName) 
      throws PelvibexException;
	
	/**
	 * This method is more efficient than the other browseMessagesOnQueue(String queueName) 
	 * method. It would open only the specified connectionID
	 */
	public Enumeration browseMessagesOnQueue(String queueName, String connectionID) 
           throws  PelvibexException;
    
	/**
	 * This method is also expensive. It is suggested that use one of the browse 
	 * method to browse messages on topics. 
	 */
	public Enumeration browseMessagesOnTopic(String topicName)
           throws  PelvibexException;	
	
	/**
	 * This method is more efficient than the other browseMessagesOnTopic(String topicName) 
	 * method. It would only open the specified connectionID
	 */
	public Enumeration browseMessagesOnTopic(String queueName, String connectionID) 
           throws  PelvibexException;			
}
