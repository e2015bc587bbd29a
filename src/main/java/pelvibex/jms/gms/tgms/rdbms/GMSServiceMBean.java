package pelvibex.jms.gms.tgms.rdbms;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.ITGMSTransactionHelper;
import pelvibex.jms.gms.tgms.rdbms.config.GMSManagerConfig;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;
import pelvibex.jms.rdbms.IDBManager;

import java.util.Enumeration;
import java.util.Vector;

import javax.management.ObjectName;

/**
 * Exposes a GMSManager as a managed component. Every IGMSManager call is passed straight to the
 * wrapped manager.
 */
public  class GMSServiceMBean extends ComponentMBean implements IGMSManager
{
    private GMSManagerConfig     managerConfig;
    private IDBManager     dbManager;
    private GMSManager                   manager        = new GMSManager();

    /* (non-Javadoc)
     * @see pelvibex.jms.gms.tgms.IGMSManager#getClientIDs()
     */
    public Enumeration getClientIDs() throws PelvibexException
    {
        return manager.getClientIDs();
    }

    /* (non-Javadoc)
     * @see pelvibex.jms.gms.tgms.IGMSManager#getSubscriberIDs(java.lang.String)
     */
    public Vector getSubscriberIDs(String clientID) throws PelvibexException
    {
        return manager.getSubscriberIDs(clientID);
    }

    /* (non-Javadoc)
     * @see pelvibex.jms.gms.tgms.IGMSManager#getSubscriptionTopicName(java.lang.String,
     *      java.lang.String)
     */
    public String getSubscriptionTopicName(String clientID, String subscriberID)
        throws PelvibexException
    {
        return manager.getSubscriptionTopicName(clientID, subscriberID);
    }

    /* (non-Javadoc)
     * @see pelvibex.jms.gms.tgms.IGMSManager#getNumberOfDeliverableMessages(java.lang.String,
     *      java.lang.String)
     */
    public long getNumberOfDeliverableMessages(String clientID,
            String subscriberID) throws PelvibexException
    {
        return manager.getNumberOfDeliverableMessages( clientID, subscriberID );
    }

    /* (non-Javadoc)
     * @see pelvibex.jms.gms.tgms.IGMSManager#getTopics()
     */
    public Enumeration getTopics() throws PelvibexException
    {
        return manager.getTopics();
    }

    /* (non-Javadoc)
     * @see pelvibex.jms.gms.tgms.IGMSManager#getTransactionHelper()
     */
    public ITGMSTransactionHelper getTransactionHelper()
    {
        return manager.getTransactionHelper();
    }

    /**
     * Returns the resource managed by the MBean
     *
     * @return the resource object
     */
    public Object getResource()
    {
        // Returns this MBean, not the wrapped GMSManager, so callers of the resource still go
        // through the delegating methods.
        return this;
    }

    /**
     * Check where the resource is usable
     *
     */
    public boolean isUsable()
    {
        return manager.isUsable();
    }

    /**
     * Sets the database manager associated with this mbean
     * @param oname name of the mbean holding the database manager
     */
    public void setDBManager(ObjectName oname)
    {
        // The named bean must be a RuntimeMBean whose resource is an IDBManager. Otherwise a
        // ClassCastException is thrown.
        RuntimeMBean dmbean=(RuntimeMBean)getObject(oname);
        dbManager = (IDBManager) dmbean.getResource();
        // Must happen before createService, because configure there requires a database manager.
        manager.setDBManager(dbManager);
    }

    /**
     * Sets the object manager associated with the resource
     * @param oname name of the mbean holding the object manager
     */
    public void setObjectManager(ObjectName oname)
    {
        RuntimeMBean rtmbean=(RuntimeMBean)getObject(oname);
        IObjectManager objectManager = (IObjectManager)rtmbean.getResource();
        manager.setObjectManager(objectManager);
    }

    /**
     * Creates the component instance: sets its logger and configures it
     *
     * @throws PelvibexException
     */
    public void createService() throws PelvibexException
    {
        // The logger is set before configure, since configure checks that both logger factory and
        // database manager are present.
        manager.setLogger(m_logFactory);

		// The loaded configuration must be a GMSManagerConfig. configure rejects anything else
		// with INVALID_CONFIG.
		managerConfig = (GMSManagerConfig) m_configurationManager.loadDMI(GMSManagerConfig.class.getName(),m_objectName);

		manager.configure(managerConfig);
    }

    /**
     * Starts the component
     *
     * @throws PelvibexException
     */
    public void startService() throws PelvibexException
    {
        manager.start();
    }

    /**
     * Destroys the component and releases its references
     *
     * @throws PelvibexException
     */
     public void destroyService() throws PelvibexException
     {
         // The manager is destroyed, then dropped. Any delegated call after this has no manager to
         // reach.
         manager.destroy();
         manager=null;
         dbManager=null;
         managerConfig=null;
     }
         
    public String removeSubscriber(String clientID, String subscriberID) throws PelvibexException
    {
        return manager.removeSubscriber( clientID, subscriberID );
    }
    
    public IGMSTopic createTopic(String name) throws PelvibexException
    {
        return manager.createTopic( name );
    }
    
    public void purgeSubscriptionMessages(String clientID, String subscriberID) throws PelvibexException
	{
		manager.purgeSubscriptionMessages( clientID, subscriberID );
		
	}
	public void deleteSelectedTopics(String startsWith) throws PelvibexException
	{
		manager.deleteSelectedTopics( startsWith );
	}
	public Enumeration createTopicBrowser(String topicName) throws PelvibexException
	{
		return manager.createTopicBrowser( topicName );
	}
}
