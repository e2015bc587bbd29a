package pelvibex.jms.csp;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;

/**
 * One connection to a backing store. Data is addressed by destination name and row index.
 */
public interface ICSPConnection
{
	/**
	 * Receives the root path, connection ID and table settings.
	 */
	void initialize(CSPConfiguration cpsConfiguration) 
           throws PelvibexException;

	/**
	 * store the data in backing store
	 */ 
	void storeData(byte[] bytes, String destName) 
           throws PelvibexException;
	
	/**
	 * returns index to the first deliverable data in backing store.
	 */
	long getFirstDeliverableIndex(String destName) 
           throws PelvibexException;
	
	/**
	 * returns total count of undelivered (not deleted) rows for  a destination
	 */
	long getUndeletedRowCount(String destName) 
           throws PelvibexException;
	
	/**
	 * reads a (byte[]) data from backing store starting at specified index
	 */ 
	byte[] readData(long index, String destName) 
            throws PelvibexException;

	/**
	 * marks corresponding data to index as delivered (deleted)
	 */ 
	void commitData(long index, String destName) 
           throws PelvibexException;
	
    /**
     * purges all the stored messages
     */
    void purgeAllMessages() 
        throws PelvibexException;

    /**
     * delete the destination
     */
    void deleteDestination(String destName) 
           throws PelvibexException;

   /**
   * enumeration of destinations
   */
    Enumeration destinations() 
              throws PelvibexException;

	/**
	 * closes the connection
	 */
	void close() 
      throws PelvibexException;
}
