package pelvibex.jms.nm;

import pelvibex.jms.common.PelvibexException;

/**
 * Registry of JMS administered objects by name. The caching implementation upper-cases every name
 * before it stores, removes or looks it up, so names that differ only in case share one entry. Its
 * fallback always receives the upper-cased name.
 */
public interface INamingManager
{
    /**
     * This method binds the JMS Administered Object with the specified "propertyName".
     *
     * @param propertyName the name with which the object needs to be bound.
     * @param jmsObject the object that will be bound to the specified "propertyName".
     * @throws PelvibexException If the object could not be bound.
     * @returns Success code when the object is successfully bound else failure code
     */
    public boolean bind(String propertyName, Object jmsObject)
            throws PelvibexException;

    /**
     * This method binds the JMS Administered Object  if "overwrite" flag is true
     * with the specified "propertyName".
     *
     * @param propertyName name with which the  Administered Object needs to be bound.
     * If an Administered Object already exists with the propertyName and overwrite is "false" then
     * the Administered Object is not created. If overwrite is "true" then the Administered Object are overwritten
     * @param jmsObject the Administered Object that will be bound to the specified "propertyName".
     * @param overwrite This flag determines whether to overwrite or not.
     * @throws PelvibexException If an Administered Object is already registered with the name specified
     * by the "propertyName" when overwrite flag is false.
     * @returns Success code when the object is successfully bound else failure code
     */
    public boolean bind(String propertyName, Object jmsObject, boolean overwrite)
            throws PelvibexException;
      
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
    public boolean rebind(String propertyName, Object jmsObject, boolean overwrite)
            throws PelvibexException;

    /**
     * This method removes an administered object with the specified "propertyName". If an
     * administered object did not exist for the specified "propertyName", nothing is performed.
     *
     * @param propertyName name of the Administered Object that needs to be removed.
     * @throws PelvibexException If an error occurs in removing the administered object.
     * @returns Success code when the object is successfully removed else failure code     
     */
    public boolean destroy(String propertyName)
            throws PelvibexException;

    /**
     * This method returns a System property stored on a particular node.
     *
     * @return returns a Enumeration of properties on a particular node.
     * @throws PelvibexException If an error occurs in return the System properties of the node on which the FPS is running
     */
    public java.util.Enumeration elements()
            throws PelvibexException;

    
    /**
     * Variant of elements() filtered by type. The caching implementation passes the byte unchanged
     * to its fallback, so the fallback decides what each type value selects.
     */
    public java.util.Enumeration elements(byte type)
            throws PelvibexException;
    /**
     * This method returns an administered object with the specified "propertyName".
     *
     * @param propertyName name of the administered object that needs to be looked up.
     * @return returns the administered object registered against the "propertyName".
     * @throws PelvibexException If an error occurs in getting the administered object
     */
    public Object lookup(String propertyName)
            throws PelvibexException;

    /**
     * Unlike the binding methods, these name getters declare no PelvibexException. The caching
     * implementation forwards them without any lifecycle check.
     */
    public String getSystemQueueName(String accessName);

    public String getSystemTopicName(String accessName);
    
    public String getSystemQueueCFName(String accessName);
    
    public String getSystemTopicCFName(String accessName);
    
    public String getSystemAdminCFName(String accessName);
    
    public String getSystemUnifiedCFName(String accessName);
    
    /**
     * Callers must be ready for UnsupportedOperationException, which the caching implementation
     * always throws.
     */
    public ReplicationHelper getReplicationHelper(); 
}
