package pelvibex.jms.nm.cache;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.component.lifecycle.LifeCycleConstants;
import pelvibex.jms.component.lifecycle.LifeCycleErrorCodes;
import pelvibex.jms.component.lifecycle.Lifecycle;
import pelvibex.jms.config.IConfig;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.nm.INamingManager;
import pelvibex.jms.nm.NmErrorCodes;
import pelvibex.jms.nm.ReplicationHelper;
import pelvibex.jms.nm.cache.config.NamingManagerConfig;

import java.util.Hashtable;

/**
 * Read-through cache of JMSMetaData objects in front of a fallback INamingManager. Binds and
 * removals also go to the fallback. Lookups go to it only on a miss or after the entry's TTL has
 * passed. Cache keys are upper-cased names. Lifecycle: new(-1), create to created(6), start to
 * started(3), stop to stopped(0). destroy(5) is allowed from any state, and create is allowed
 * again after it.
 */
public class NamingManagerCacheImpl implements INamingManager,Lifecycle,LifeCycleConstants,LifeCycleErrorCodes,NmErrorCodes
{
    // log factory
    private IPelvibexLoggerFactory logger = null;

    //naming manager config
    private NamingManagerConfig config = null;

    //cache to hold the objects from the naming manager
    private Hashtable cache;

    //time to live for the objects in the cache
    private long ttl;

    //naming manager to be used in case of a lookup miss/expiry in the cache
    private INamingManager fallbackManager;

    //state of the lookup service: -1 new, 6 created, 3 started, 0 stopped, 5 destroyed
    private int state = -1;

    public NamingManagerCacheImpl()
    {
        cache = new Hashtable();
    }

    public synchronized boolean isStarted()
    {
        return state==3;
    }

    /**
     * The getSystem* methods skip checkStarted and forward unchanged. They work in any state but
     * throw NullPointerException while no fallback has been set.
     */
    public String getSystemQueueName(String port){
        return fallbackManager.getSystemQueueName(port);
    }

    public String getSystemTopicName(String port){
        return fallbackManager.getSystemTopicName(port);
    }

    public String getSystemQueueCFName(String port){
        return fallbackManager.getSystemQueueCFName(port);
    }

    public String getSystemTopicCFName(String port){
        return fallbackManager.getSystemTopicCFName(port);
    }

    public String getSystemAdminCFName(String port){
        return fallbackManager.getSystemAdminCFName(port);
    }

    public String getSystemUnifiedCFName(String port){
        return fallbackManager.getSystemUnifiedCFName(port);
    }  
    
   public ReplicationHelper getReplicationHelper()
   {
       // Always thrown, since this implementation has no replication support.
       throw new UnsupportedOperationException("This Naming Manager does not support replication");
   }

    /**
     * This method sets the logger factory of the Naming Manager.
     *
     * @param logger logger factory to be used.
     * @throws PelvibexException If an error occurs while setting the logger factory.
     */
    public void setLogger(IPelvibexLoggerFactory logger)
        throws PelvibexException
    {
        this.logger=logger;
    }

    public void setFallbackNamingManager(INamingManager manager)
    {
        this.fallbackManager=manager;
    }

    public void configure(IConfig config)
            throws PelvibexException
    {
        // The logger and fallback must be set before configure, otherwise it fails with
        // NOT_SERVICED.
        checkServiced();
        if(config==null || !(config instanceof NamingManagerConfig))
        {
            throw new PelvibexException(NamingManagerCacheImpl.class,"INVALID_CONFIG");
        }
        this.config = (NamingManagerConfig) config;
    }

    public void checkServiced()
        throws PelvibexException
    {
        if(logger==null || fallbackManager==null)
            throw new PelvibexException(NamingManagerCacheImpl.class,"NOT_SERVICED");
    }
    /**
     * This method makes the Naming Manager in a state that can accept the client requests.
     * It reads the time to live of the cached objects from the configuration.
     * If it is already created, it does nothing.
     *
     * @throws PelvibexException if it is neither new nor destroyed.
     */
    public  synchronized void create()
        throws PelvibexException
    {
        
        // A repeated create does nothing and does not re-read the TTL.
        if(state==6)
            return ;
            
        // Only a new or destroyed instance can be created.
        if(state!=-1&&state!=5)
            throw new PelvibexException(NamingManagerCacheImpl.class,"NOT_CREATABLE");
        // The TTL is copied once here, so configure must run first. Later changes to the config
        // object take effect only after destroy and a new create.
        ttl=config.getTTL();
        state = 6;
        
    }


    /**
         * This method starts the Naming Manager. This method needs to be invoked before the Naming Manager
         * starts accepting the client requests. If it is already started, it does nothing.
         *
         * @throws PelvibexException if it is neither created nor stopped.
         */
    public  synchronized void start()
        throws PelvibexException
    {
        if(state==3)
            return;
        // Start is allowed only from created or stopped.
        if(state!=6&&state!=0)
            throw new PelvibexException(NamingManagerCacheImpl.class,"NOT_STARTABLE");
        state = 3;
        
    }

    /**
    * This method stops the Naming Manager. If it is already stopped, it does nothing.
    *
    * @throws PelvibexException if it is not started.
    */
    public synchronized void stop()
        throws PelvibexException
    {
        if(state==0)
            return;
        if(state!=3)
            throw new PelvibexException(NamingManagerCacheImpl.class,"NOT_STOPPABLE");
        state = 0;
        
    }

    /**
    * This method removes the Naming Manager from the system. This method need to be invoked if the Naming Manager
    * is no longer required. If it is already destroyed, it does nothing.
    */
    public synchronized void destroy()
    {
        
        // Allowed from any state. Cache entries are kept and become visible again after a new
        // create and start.
        if(state==5)
            return;
        state = 5;
        
    }

    public synchronized void checkStarted()
        throws PelvibexException
    {
        if(state!=3)
            throw new PelvibexException(NamingManagerCacheImpl.class,"NOT_STARTED");
    }


    /**
     * This method binds the JMS Administered Object .
     *
     * @param propertyName the name with which the object needs to be bound.
     * @param jmsObject the object that will be bound to the specified "propertyName".
     * @throws PelvibexException If a JMS Administered Object  is already registered with the propertyName.
     * @return boolean  Success code when the object is successfully bound else failure code
     */
    public boolean bind(String propertyName, Object jmsObject)
            throws PelvibexException
    {
        // Overwrite defaults to true for the fallback, but a name that is already cached is still
        // rejected.
        return bind(propertyName,jmsObject,true);
    }


    /**
     * This method binds the JMS Administered Object with the specified "propertyName"
     * through the fallback naming manager and caches it.
     *
     * @param propertyName name with which the  Administered Object needs to be bound.
     * @param jmsObject the Administered Object that will be bound to the specified "propertyName".
     * @param overwrite This flag determines whether to overwrite or not.
     * @throws PelvibexException If an Administered Object is already cached with the name specified
     * by the "propertyName".
     * @returns Success code when the object is successfully bound else failure code
     */

    public boolean bind(String propertyName, Object jmsObject, boolean overwrite)
            throws PelvibexException
    {
        checkStarted();
        if(propertyName==null || jmsObject==null)
            throw new PelvibexException(NamingManagerCacheImpl.class,"INVALID_ARGUMENTS_ERROR",
                                                "NamingManagerCacheImpl.bind.toBeFilled0",propertyName,jmsObject);
        // The fallback receives this upper-cased name as well.
        propertyName=propertyName.toUpperCase();

        Object object=null;
        // Any cached entry blocks the bind, whatever overwrite says. Only the fallback honours
        // overwrite, and rebind removes the entry first to get past this check.
        if((object=cache.get(propertyName))!=null)
            throw new PelvibexException(NamingManagerCacheImpl.class,"ADMINISTERED_OBJECT_ALREADY_EXIST",
                                                "NamingManagerCacheImpl.bind.toBeFilled1",propertyName,object);

        // jmsObject must be a JMSMetaData: it is cast before the fallback binds, so a failing cast
        // or fallback leaves nothing behind. Its TTL is counted from this moment.
        AdminObject adminObj=new AdminObject((JMSMetaData) jmsObject,System.currentTimeMillis());
        // The entry is cached even when the fallback returns false.
        boolean retVal=fallbackManager.bind(propertyName,jmsObject,overwrite);
        cache.put(propertyName,adminObj);
        
        return retVal;
    }

    /**
     * This method rebinds the JMS Administered Object  if "overwrite" flag is true
     * with the specified "propertyName".
     * If an Administered Object already exists with the propertyName and overwrite is "false" then
     * the Administered Object is not created. If overwrite is "true" then the Administered Object are overwritten
     *
     * @param propertyName name with which the  Administered Object needs to be bound.
     * @param jmsObject the Administered Object that will be bound to the specified "propertyName".
     * @param overwrite This flag determines whether to overwrite or not.
     * @throws PelvibexException If an Administered Object is already registered with the name specified
     * by the "propertyName" when overwrite flag is false.
     * @returns Success code when the object is successfully re bound else failure code
     */
    public boolean rebind(String propertyName , Object jmsObject, boolean overwrite)
           throws PelvibexException
    {
        // The cached entry is removed only when overwrite is true; otherwise bind rejects a cached
        // name. If the name is not cached, destroy returns false without reaching the fallback.
        // Replacing an existing fallback binding then depends on the overwrite flag.
        if(overwrite)
            destroy(propertyName);
        return bind(propertyName,jmsObject,overwrite);
    }

    /**
     * This method removes an administered object with the specified "propertyName". If an
     * administered object did not exist for the specified "propertyName", nothing is performed.
     *
     * @param propertyName name of the Administered Object that needs to be removed.
     * @returns Success code when the object is successfully removed else failure code
     * @throws PelvibexException If an error occurs in removing the administered object.
     */
    public boolean destroy(String propertyName)
            throws PelvibexException
    {
        checkStarted();
        if(propertyName==null)
            throw new PelvibexException(NamingManagerCacheImpl.class,"ADMINISTERED_OBJECT_NULL",
                                            "NamingManagerCacheImpl.destroy.toBeFilled2");
        propertyName=propertyName.toUpperCase();

        AdminObject adminObj=(AdminObject)cache.remove(propertyName);

        // A name known only to the fallback stays there, and false is returned.
        if(adminObj==null)
            return false;

        return fallbackManager.destroy(propertyName);
    }

    /**
     * This method returns a System property stored on a particular node.
     *
     * @return returns a Enumeration of properties on a particular node.
     * @throws PelvibexException If an error occurs in return the System properties of the node on which the FPS is running
     */
    public java.util.Enumeration elements()
            throws PelvibexException
    {
        // Not cached, so every call reaches the fallback.
        checkStarted();
        return fallbackManager.elements();

    }



    public java.util.Enumeration elements(byte type)
    throws PelvibexException{
        checkStarted();
        return fallbackManager.elements(type);
    }

    /**
     * This method returns an administered object with the specified "propertyName".
     *
     * @param propertyName name of the administered object that needs to be looked up.
     * @return returns the administered object registered against the "propertyName".
     * @throws PelvibexException If an error occurs in getting the administered object
     */
    public Object lookup(String propertyName)
            throws PelvibexException
    {
        checkStarted();
        if(propertyName==null)
            throw new PelvibexException(NamingManagerCacheImpl.class,"ADMINISTERED_OBJECT_NULL",
                                            "NamingManagerCacheImpl.lookup.toBeFilled3");
        Object object=null;

        propertyName=propertyName.toUpperCase();

        AdminObject adminObj=(AdminObject)cache.get(propertyName);

        // A TTL of 0 means a cached entry never expires and the fallback is not asked again.
        if(adminObj!=null&&ttl==0)
        {
            return adminObj.getObject();
        }
        else if(adminObj==null||System.currentTimeMillis()>adminObj.getTimeStamp()+ttl)
        {
            object=fallbackManager.lookup(propertyName);
            // A null answer from the fallback neither evicts nor replaces the entry. The stale
            // object is returned, or null if nothing was cached.
            if(object!=null)
            {
                AdminObject newObject=new AdminObject((JMSMetaData)object,System.currentTimeMillis());
                cache.put(propertyName,newObject);
                return object;
            }
        }
        if(adminObj!=null)
            object=adminObj.getObject();
        return object;
    }
    
}
