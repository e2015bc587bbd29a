/*
 * Exposes the GMS service as a management bean by forwarding every IGMSManager call to a
 * GMSManager it owns. Dependencies arrive as ObjectNames, which getObject resolves before they are
 * handed to the manager. createService must supply the logger and configuration before the manager
 * is created. Start, stop and destroy then drive the manager's own lifecycle.
 */
package pelvibex.jms.gms.tgms.def;

import com.pelvibex.fw.om.IObjectManager;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICache;
import pelvibex.jms.gms.tgms.IGMSManager;
import pelvibex.jms.gms.tgms.IGMSTopic;
import pelvibex.jms.gms.tgms.ITGMSTransactionHelper;
import pelvibex.jms.gms.tgms.def.config.GMSManagerConfiguration;
import pelvibex.jms.jmx.ComponentMBean;
import pelvibex.jms.jmx.RuntimeMBean;

import java.util.Enumeration;
import java.util.Vector;

import javax.management.ObjectName;

/**
 * Management bean for GMS service
 * This is the place where client specifies and loads GMS_DMI and provide the database information
 * to use by the service.
 */
public class GMSServiceMBean extends ComponentMBean implements IGMSManager
{

	/**
	 * Resolved in setCache and cleared in destroyService.
	 */
	private ICache cache;
	private GMSManager gmsManager;

	public GMSServiceMBean()
	{
		// Building the manager also builds its topic manager and links the two.
		gmsManager = new GMSManager();
	}

	public Enumeration getClientIDs() throws PelvibexException {
		return gmsManager.getClientIDs();
	}

	public Vector getSubscriberIDs(String topicName) throws PelvibexException {
		return gmsManager.getSubscriberIDs(topicName);
	}

	public String getSubscriptionTopicName(String clientID, String subID) throws PelvibexException {
		return gmsManager.getSubscriptionTopicName(clientID, subID);
	}

	public long getNumberOfDeliverableMessages(String clientID, String subID) throws PelvibexException {
		return gmsManager.getNumberOfDeliverableMessages(clientID, subID);
	}

	public Enumeration getTopics() throws PelvibexException  {
		return gmsManager.getTopics();
	}

	public ITGMSTransactionHelper getTransactionHelper() {
		return gmsManager.getTransactionHelper();
	}

	/**
	 * @return the inMemoryBufferSize
	 */
	public int getInMemoryBufferSize() {
		// Reads the topic manager through GMSManager's package-level field, not through the
		// IGMSManager interface.
		return gmsManager.topicManager.getInMemoryBufferSize();
	}

	/**
	 * Returns this bean, so callers of getResource reach the IGMSManager methods here.
	 */
	public Object getResource() {
		return this;
	}

	public boolean isUsable() {
		return gmsManager.isUsable();
	}

	public void setCache(ObjectName on)
	{
		// GMSManager passes this cache on to both its subscriber-info table manager and its topic
		// manager.
		this.cache = (ICache) getObject(on);
		gmsManager.setCache(this.cache);
	}


	public void setObjectManager(ObjectName on)
	{
		// The object manager is the resource of the RuntimeMBean registered under this name.
		RuntimeMBean runtimeMBean = (RuntimeMBean)getObject(on);
		IObjectManager objectManager = (IObjectManager) runtimeMBean.getResource();
		gmsManager.setObjectManager(objectManager);
	}


	public void createService() throws PelvibexException
	{
		// The logger is set before configure and create because GMSManager.checkServiced fails
		// with NOT_SERVICED while the cache or logger factory is null.
		gmsManager.setLogger(m_logFactory);
		// The configuration is loaded by the GMSManagerConfiguration class name and this bean's
		// object name; GMSManager rejects any other type with INVALID_CONFIG.
		gmsManager.configure(m_configurationManager.loadDMI(GMSManagerConfiguration.class.getName(), m_objectName));
		gmsManager.create();
	}

	public void startService() throws PelvibexException
	{
		gmsManager.start();
	}

	public void stopService() throws PelvibexException
	{
		gmsManager.stop();
	}

	public void destroyService()
	{
		gmsManager.destroy();
		cache = null;
	}


	public String removeSubscriber(String clientID, String subID)
		throws PelvibexException
	{
		// Returns the topic the removed subscription used, or fails with
		// SUBSCRIPTION_DOES_NOT_EXIST.
		return gmsManager.removeSubscriber(clientID, subID);

	}

	public IGMSTopic createTopic(String topicName)
		throws PelvibexException
	{
		return gmsManager.createTopic(topicName);
	}

	public void purgeSubscriptionMessages(String clientID, String subID)
		throws PelvibexException
	{
		gmsManager.purgeSubscriptionMessages(clientID, subID);
	}

	public void deleteSelectedTopics(String str)  throws  PelvibexException
	{
		// Deletes every cache table whose name starts with str, ignoring case.
		gmsManager.deleteSelectedTopics(str) ;
	}

	public Enumeration createTopicBrowser(String topic ) throws PelvibexException{
		return gmsManager.createTopicBrowser(topic);
	}
}
