/*
 * Reads persisted messaging data under a base directory, where a connection ID can own an <id>.ptp
 * directory for queues and an <id>.pubsub directory for topics, each opened as a cache.
 * getAllConnections works from directory names alone. The queue and topic listings open a
 * connection's cache through createCache and use getActiveDestinations to collect tables holding
 * rows, plus destinations named inside transaction records. The browse methods check the base
 * directory, and for a single connection also its cache, then pass the chosen directory names and
 * the destination name to CSPEnumeration.
 */
package pelvibex.jms.csp.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.csp.CSPConfiguration;
import pelvibex.jms.csp.ICSPBrowser;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.db.def.CacheImpl;
import pelvibex.jms.db.def.config.CacheConfig;
import pelvibex.jms.log.none.NullLogger;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CSPBrowser implements ICSPBrowser
{
	private String basePath;
    /**
     * The constructor always overwrites this initial value; the flag is passed on to each
     * CSPEnumeration and to PelvibexMessage.readCSPMessage.
     */
    private boolean largeUTFInMsgSupported = true;
	
	public CSPBrowser(String basePath, Boolean largeUTFInMsgSupported)
	{
		this.basePath = basePath;
        // The Boolean must be non-null because booleanValue is called on it; CSPManager supplies
        // one derived from a system property.
        this.largeUTFInMsgSupported = largeUTFInMsgSupported.booleanValue();
	}
	
	/** 
	 * Used to get the list of all connectionIDs for all topics and queues 
	 * persisted in the same path
	 */
	public Enumeration getAllConnections()	
		throws 	IllegalOperationException, 
				UnsuccessfulOperationException, 
				PelvibexException
	{		
		File baseCSPDir = new File(basePath);
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist. Directory name :: " + basePath);
		}
				
		try
		{
			Vector list = new Vector();			
			// If basePath names a file rather than a directory, listFiles returns null, and the
			// NullPointerException from the loop is wrapped as UnsuccessfulOperationException
			// below.
			File files[] = baseCSPDir.listFiles();
			for(int i=0; i<files.length; i++)
			{
				if(files[i].isDirectory())
				{
					String dirName = files[i].getName();
					// Matches the suffix anywhere in the name, not only at the end. An ID with
					// both queue and topic directories is added only once.
					if(dirName.lastIndexOf("." + CSPConfiguration.QUEUES_SUFFIX) != -1 
                        || dirName.lastIndexOf("." + CSPConfiguration.TOPICS_SUFFIX) != -1)
					{
                        // Keeps everything before the last dot, so orders.ptp and orders.pubsub
                        // both yield orders.
                        String connectionID = dirName.substring(0, dirName.lastIndexOf("."));
						if(!list.contains(connectionID))
						{
							list.addElement(connectionID);
						}
					}
				}
			}
			// The order follows listFiles, which promises no particular order.
			return list.elements();			
		}
		catch(Exception ex)
		{
			throw new UnsuccessfulOperationException("Unable to get all the connectionIDs. Underlying cause :: ", ex);
		}
	}
	
	/** 
	 * Used to get the list of all topics of a particular connectionID 
	 */
	public Enumeration getTopicsForConnection(String connectionID) 
		throws 	IllegalOperationException, 
				UnsuccessfulOperationException, 
				PelvibexException
	{
		File baseCSPDir = new File(basePath);		
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist. Directory name :: " + basePath);
		}
		
		// For connection ID c1, this looks for the directory c1.pubsub directly under basePath.
		String connectionDirName = connectionID + "." + CSPConfiguration.TOPICS_SUFFIX;				
		File cacheDir = new File(basePath + File.separator + connectionDirName);
		if(!cacheDir.exists())
		{
			// A missing topic directory raises UnsuccessfulOperationException, whereas
			// getQueuesForConnection raises IllegalOperationException for the same case.
			throw new UnsuccessfulOperationException("Connection ID does not exist. Connection ID :: " + connectionID);
		}
		
		try
		{
			// Any Exception from opening or reading the cache is rewrapped as
			// UnsuccessfulOperationException naming the connection ID.
			return getActiveDestinations(connectionDirName).elements();
		}
		catch(Exception ex)
		{
			throw new UnsuccessfulOperationException(
				"Unable to get topics for connection :: " + connectionID + 
				". Underlying cause : " + ex.getMessage(), ex);
		}
	}
	
	/** 
	 * Used to get the list of all queues of a particular connectionID 
	 */
	public Enumeration getQueuesForConnection(String connectionID) 
		throws 	IllegalOperationException, 
				UnsuccessfulOperationException, 
				PelvibexException
	{
		File baseCSPDir = new File(basePath);
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist. Directory name :: " + basePath);
		}
		
		String connectionDirName = connectionID + "." + CSPConfiguration.QUEUES_SUFFIX;				
		File cacheDir = new File(basePath + File.separator + connectionDirName);
		if(!cacheDir.exists())
		{
			throw new IllegalOperationException("Connection ID does not exist. Connection ID :: " + connectionID);
		}
		
		try
		{
			return getActiveDestinations(connectionDirName).elements();
		}
		catch(Exception ex)
		{
			throw new UnsuccessfulOperationException(
				"Unable to get queues for connection :: " + connectionID + 
				". Underlying cause : " + ex.getMessage(), ex);
		}		
	}	
	
	/**
	 * This method is expensive. It is suggested that use one of the browse method to 
	 * browse messages on queue
	 */
	public Enumeration browseMessagesOnQueue(String queueName) 
		throws PelvibexException, IllegalOperationException
	{
		File baseCSPDir = new File(basePath);
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist. Directory name :: " + basePath);
		}
		
		IPelvibexList list = new PelvibexListImpl();
		File files[] = baseCSPDir.listFiles();
		for(int i=0; i<files.length; i++)
		{
			if(files[i].isDirectory())
			{
				String dirName = files[i].getName();				
				// Unlike getAllConnections, this uses endsWith, so only names ending in .ptp are
				// collected; the list holds bare directory names, not paths.
				if(dirName.endsWith("." + CSPConfiguration.QUEUES_SUFFIX))
				{				
					list.pushBack(dirName);
				}
			}
		}
		
		// No cache is opened here and the queue name is not checked, so the enumeration receives
		// every queue directory.
		return new CSPEnumeration(basePath, queueName, list, largeUTFInMsgSupported);
	}
	
	public Enumeration browseMessagesOnQueue(String queueName, String connectionID) 
	  throws PelvibexException, IllegalOperationException
	{
		File baseCSPDir = new File(basePath);
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist.");
		}			
		
		IPelvibexList list = new PelvibexListImpl();
		String connectionDirName = connectionID + "." + CSPConfiguration.QUEUES_SUFFIX;
		File cacheDir = new File(basePath + File.separator + connectionDirName);
		if(!cacheDir.exists())
		{
			throw new IllegalOperationException("Connection ID does not exist. Connection ID :: " + connectionID);
		}
		
		ICache cache = createCache(connectionDirName);
		// Passes if either the destination's own table or the transactions table exists, in line
		// with getActiveDestinations also taking names from transaction records.
		if(!cache.isTableExisting(queueName)
			&& !cache.isTableExisting(CSPConfiguration.TRANSACTIONS))
		{
			throw new IllegalOperationException("Queue name : " + queueName + " does not exist for connectionID :: " + connectionID);
		}						
		
		// Only this one connection's directory goes into the list.
		list.pushBack(connectionDirName); 
		return new CSPEnumeration(basePath, queueName, list, largeUTFInMsgSupported);
	}
		
	/**
	 * This method is also expensive. It is suggested that use one of the browse 
	 * method to browse messages on topics. 
	 */
	public Enumeration browseMessagesOnTopic(String topicName)
		throws PelvibexException, IllegalOperationException
	{
		File baseCSPDir = new File(basePath);
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist.");
		}			
		
		IPelvibexList list = new PelvibexListImpl();
		File files[] = baseCSPDir.listFiles();
		for(int i=0; i<files.length; i++)
		{
			if(files[i].isDirectory())
			{
				String dirName = files[i].getName();
				if(dirName.endsWith("." + CSPConfiguration.TOPICS_SUFFIX))
				{				
					list.pushBack(dirName);
				}
			}			
		}
		
		return new CSPEnumeration(basePath, topicName, list, largeUTFInMsgSupported);
	}

	/**
	 * Browses messages on a topic, opening only the specified connectionID.
	 */
	public Enumeration browseMessagesOnTopic(String topicName, String connectionID)
		throws PelvibexException, IllegalOperationException
	{
		File baseCSPDir = new File(basePath);
		if(!baseCSPDir.exists())
		{
			throw new IllegalOperationException("Base CSP directory does not exist.");
		}			
		
		IPelvibexList list = new PelvibexListImpl();
		String connectionDirName = connectionID + "." + CSPConfiguration.TOPICS_SUFFIX;
		File cacheDir = new File(basePath + File.separator + connectionDirName);
		if(!cacheDir.exists())
		{
			throw new IllegalOperationException("Connection ID does not exist. Connection ID :: " + connectionID);
		}
		
		ICache cache = createCache(connectionDirName);
		// Same existence rule as the queue form: either a topic table or a transactions table in
		// c1.pubsub is enough.
		if(!cache.isTableExisting(topicName)
			&& !cache.isTableExisting(CSPConfiguration.TRANSACTIONS))
		{
			throw new IllegalOperationException("Queue name : " + topicName + " does not exist for connectionID :: " + connectionID);
		}						
		
		list.pushBack(connectionDirName); 
		return new CSPEnumeration(basePath, topicName, list, largeUTFInMsgSupported);
	}	
		
	private Vector getActiveDestinations(String connectionDirName)
		throws IllegalOperationException, IOException, PelvibexException
	{
		// Names are collected in first-seen order: non-empty tables as the cache enumerates them,
		// then new names found in transaction records.
		Vector listOfDestinations = new Vector();
		boolean isTransactionalTablePresent = false;
		ICache cache = createCache(connectionDirName);
		if(cache == null)
		{
			throw new IllegalOperationException("Unable to initialize cache for the given connection. Cache directory name :: " + connectionDirName);
		}
		
		Enumeration tables = cache.tables();
		while(tables.hasMoreElements())
		{
			ICacheTable table = (ICacheTable)tables.nextElement();
			String tableName = table.getTableName();
			// The transactions table, matched in any letter case, is not listed itself; it is only
			// flagged here and read after the loop.
			if(tableName.equalsIgnoreCase(CSPConfiguration.TRANSACTIONS))
			{
				isTransactionalTablePresent = true;
				continue;
			}
			
			table.open(true);
			long firstIndex = table.getFirstRowIndex();
			// A table counts as active only when its first index is non-negative and not past the
			// last: first 4 and last 6 is listed, while first 4 and last 3, or first -1, is not.
			if(firstIndex >= 0L)
			{
				long lastIndex = table.getLastRowIndex();
				if(firstIndex <= lastIndex)
				{
					listOfDestinations.addElement(tableName);
				}
			}	
			table.close();
		}
		
		if(isTransactionalTablePresent)
		{
			// If opening the transactions table returns null, only the table-based names are
			// returned.
			ICacheTable table = cache.openTable(CSPConfiguration.TRANSACTIONS, true);
            if (table == null)
                return listOfDestinations;

			long firstIndex = table.getFirstRowIndex();
			// Visits every index from first to last inclusive, re-reading the last index on each
			// pass and skipping rows marked deleted.
			while(firstIndex <= table.getLastRowIndex())
			{
				if(!table.isRowDeleted(firstIndex))
				{
					byte bytes[] = table.read(firstIndex, 0, -1);
					if(bytes != null)
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
						DataInputStream dis = new DataInputStream(bais);
						// Each record holds an int count followed by that many entries, each a UTF
						// destination name and one serialized message; a count of 0 yields no
						// names.
						int numMessages = dis.readInt();
						while(numMessages-- != 0)
						{
							String destName = dis.readUTF();
							// read past the message body to reach the next entry
							PelvibexMessage.readCSPMessage(dis, largeUTFInMsgSupported);
							// A destination that appears in several records, or that already has a
							// non-empty table, is added only once.
							if(!listOfDestinations.contains(destName))
							{
							    listOfDestinations.addElement(destName);  
							}
						}
					}
				}
				firstIndex++;
			}
			table.close();
		}
		
		return listOfDestinations;
	}
		
	private ICache createCache(String connectionDirName) throws PelvibexException
	{
        // Changes the process-wide FMQ_DB_PATH property to . only when it is unset, so an existing
        // value is kept.
        if(System.getProperty("FMQ_DB_PATH") == null)
        {
            System.setProperty("FMQ_DB_PATH", ".");
        }
		NullLogger logger = new NullLogger();
		CacheConfig cConfig = new CacheConfig();
		// The cache is rooted at the connection directory, for example basePath/c1.ptp, using the
		// platform separator.
		cConfig.setPath(basePath + File.separator + connectionDirName);
		CacheImpl cache = new CacheImpl();
		cache.setLogger(logger);
		// Configured, created and started in that order, and a new CacheImpl is built on each
		// call.
		cache.configure(cConfig);
		cache.create();
		cache.start();
		return cache;
	}
}
