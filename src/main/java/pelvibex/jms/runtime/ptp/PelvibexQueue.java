package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.runtime.common.PelvibexDestination;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Queue;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * <p/>
 * The <CODE>PelvibexQueue</CODE> class represents queue destinations in the Pelvibex MQ system.
 * <p/>
 * <p/>
 * Every queue has a name, description and properties such as storage type, storage URL,
 * encryption and compression settings.
 * <p/>
 * The functionality specific to JMS queue is provided by <CODE>javax.jms.Queue</CODE>.
 * The fmq specific metadata for the Queue is populated from {@link QueueMetaData}
 *
 * @see PelvibexQueueBrowser
 */

public class PelvibexQueue extends PelvibexDestination implements Queue, Externalizable, Referenceable {

    /**
     * QueueMetaData for queue
     */
    private QueueMetaData metaData;
    /**
     * A new queue starts active. The flag is only read or written through the synchronized
     * accessors below.
     */
    private boolean active = true;
    /**
     * Every instance starts with the three default permission strings added by
     * addDefaultPermissions.
     */
    private Vector permissions;

    /**
     * Creates a <CODE>PelvibexQueue</CODE> object and initializes with default values.
     * All the fields are set with default values.
     *
     * @see #getName()
     * @see #getDescription()
     *
     */

    public PelvibexQueue() {
        super();
        permissions = new Vector();
        metaData = new QueueMetaData();
        addDefaultPermissions();
    }

    /**
     * Creates a <CODE>PelvibexQueue</CODE> object based on the given metaData.
     * The permissions are created with default settings.
     *
     * @param inQmetadata given queue meta data
     */
    public PelvibexQueue(QueueMetaData inQmetadata) {
        super();
        permissions = new Vector();
        // The given metadata is kept by reference, not copied. Setters on this queue change the
        // caller's QueueMetaData object, and a null argument fails on the next line.
        metaData = inQmetadata;
        m_strName = metaData.getName();
        addDefaultPermissions();
    }

    /**
     * Method to get the queue meta data
     *
     * @return the queue meta data
     */
    public QueueMetaData getMetaData() throws PelvibexException {
        return metaData;
    }

    /**
     * This Method will return the name of the Queue. This is same as <CODE>getName()</CODE>.
     *
     * @return The name of the queue
     * @see #getName()
     */
    public String getQueueName() {
        // Returns m_strName rather than the metadata name. It matches getName() only while the two
        // are kept in sync.
        return m_strName;
    }

    /**
     * This Method will return the name of the Queue
     *
     * @return The name of the queue
     */
    public String getName() {
        return metaData.getName();
    }

    /**
     * This Method will return the description of the Queue
     *
     * @return The description of the queue
     */
    public String getDescription() {
        return metaData.getDescription();
    }

    /**
     * This Method will return the Storage URL of the Queue
     *
     * @return The Storage URL of the queue
     */
    public String getStorageURL() {
        return metaData.getStorageURL();
    }

    /**
     * This Method will return the Temporary value of the Queue
     *
     * @return The Temporary value of the queue
     */
    public boolean getTemporary() {
        return metaData.isTemporary();
    }

    /**
     * This Method will return the Encrypted value of the Queue
     *
     * @return The Encrypted value of the queue
     */
    public boolean getEncrypted() {
        return metaData.isEncrypted();
    }

    /**
     * This Method will return the Key of the Queue
     *
     * @return The Key value of the queue
     */
    public String getKey() {
        return metaData.getKey();
    }

    /**
     * This Method will return the Algo of the Queue
     *
     * @return The Algo value of the queue
     */
    public String getAlgo() {
        return metaData.getAlgo();
    }

    /**
     * This Method will return the Type of the Queue
     *
     * @return The Type value of the queue
     */
    public byte getType() {
        return metaData.getType();
    }

    /**
     * This Method will return the Storage Type of the Queue
     *
     * @return The Storage Type value of the queue
     */
    public byte getStorageType() {
        return metaData.getStorageType();
    }

    public boolean getCompressionEnabled()
    {
        return metaData.isCompressionEnabled();
    }
    
    public int getCompressionLevel()
    {
        return metaData.getCompressionLevel();
    }

    public int getCompressionStrategy()
    {
        return metaData.getCompressionStrategy();
    }
    
    /**
     * This method returns the list of permissions for accessing the queue.
     *
     * @return the list of permissions for accessing the queue.
     */
    public Enumeration getListOfPermissions() {
        return permissions.elements();
    }

    /**
     * This method returns the <code>Reference</code> of this <CODE>Queue</CODE>  object.
     * The <code>Reference</code> is built from the <code>QueueMetaData</code>  available
     *
     * @return The reference of this queue
     */
    public Reference getReference() {
        // The first string is the class to rebuild and the second is the factory class that reads
        // back the address entries added below.
        Reference reference = new Reference("pelvibex.jms.runtime.ptp.PelvibexQueue", "pelvibex.jms.runtime.ptp.PelvibexPTPObjectFactory", null);

        reference.add(new StringRefAddr("DestinationName", getName()));
        reference.add(new StringRefAddr("DestinationDesc", getDescription()));

        // The storage type byte is stored as its decimal text, e.g. a type of 2 becomes "2".
        reference.add(new StringRefAddr("DestinationStorageType", "" + getStorageType()));
        reference.add(new StringRefAddr("DestinationStorageUrl", getStorageURL()));
        // The encryption algorithm and key are stored as plain string entries, so anything holding
        // this reference can read them.
        reference.add(new StringRefAddr("EncryptionAlgo", getAlgo()));
        reference.add(new StringRefAddr("EncryptionKey", getKey()));

        // Compression entries are added only when compression is enabled. Readers of the reference
        // must treat their absence as no compression.
        if(metaData.isCompressionEnabled())
        {
            reference.add(new StringRefAddr("CompressionLevel", (getCompressionLevel() + "")));
            reference.add(new StringRefAddr("CompressionStrategy", (getCompressionStrategy() + "")));
        }

        return reference;
    }

    /**
     * This method sets the name of this queue.
     * This name value is used by producers, consumers and browsers for opening connection to
     * queue.
     *
     * @param psName name of the queue
     */
    @Override
    public void setName(String psName) {
        metaData.setName(psName);
        // Both copies of the name are updated so getQueueName() and getName() keep agreeing.
        m_strName = psName;
    }

    /**
     * This method sets the description of this queue. You can give any meaningful description for
     * the queue.
     *
     * @param psDescription description of the queue
     */
    public void setDescription(String psDescription) {
        metaData.setDescription(psDescription);
    }

    /**
     * This method is to set the storage URL of the queue
     *
     * @param storageURL the storage URL of the queue
     */
    public void setStorageURL(String storageURL) throws PelvibexException {
        metaData.setStorageURL(storageURL);
    }

    /**
     * This method is to set whether a queue is temporary or not
     *
     * @param isTemporary whether a queue is temporary or not
     */
    public void setTemporary(boolean isTemporary) {
        metaData.setTemporary(isTemporary);
    }

    /**
     * This method is to set the encryption for the queue
     *
     * @param algo the encryption algorithm
     * @param key  the key
     */
    public void setEncryption(String algo, String key)
            throws PelvibexException {
        metaData.setEncryption(algo, key);
    }

    /**
     * This method is to set the encryption for the queue
     */
    public void setEncryption() {
        metaData.setEncryption();
    }

    /**
     * This method is to set the storage type of the queue
     *
     * @param type the storage type of the queue
     */
    public void setStorageType(byte type) {
        metaData.setStorageType(type);
    }

    /**
     * This method is to set the compression enabled for the queue
     */
    public void setCompression() {
        metaData.enableCompression();
    }

    /**
     * Enables compression with the given level and strategy, in contrast to setCompression() with
     * no arguments.
     */
    public void setCompression(int compressionLevel , int compressionStrategy) {
        metaData.enableCompression(compressionLevel, compressionStrategy);
    }

    /**
     * This method returns the queue name as a localized string.
     *
     * @return the localized "Pelvibex_JMS_Queue__" message for <code>getQueueName()</code>
     */
    @Override
    public String toString() {
        // The localized message is built from m_strName, via getQueueName(), not from the metadata
        // name.
        return FMQI18Nutil.getL10NMsg(PelvibexQueue.class, "Pelvibex_JMS_Queue__", getQueueName());
    }

    /**
     * This Method will write  the queue data to the specified stream.
     *
     * @param stream The stream where information about queue is written
     * @throws IOException if I/O error occurs while writing to stream
     */
    public void writeExternal(ObjectOutput stream) throws IOException {
        // Writing the meta data fields to the stream
        metaData.toStream(stream, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
    }

    /**
     * This Method will read the queue data from the specified stream.
     *
     * @param stream the stream from where queue data is read
     * @throws IOException            if I/O error occurs while reading from stream
     * @throws ClassNotFoundException if a class of the stream data cannot be found
     */
    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        // reading the meta data fields from the stream
        metaData.fromStream(stream);
        // Only the metadata is written to the stream, so m_strName has to be rebuilt from it after
        // reading.
        m_strName = metaData.getName();
    }

    /**
     * @return true iff the queue is active
     */
    synchronized boolean isActive() {
        return active;
    }

    /**
     * Sets the active status of this queue
     *
     * @param active the active status of the queue
     */
    synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Adds default permissions. The default permission are as follows:
     * <ol>
     * <li>Create Queue Sender</li>
     * <li>Create Queue Receiver</li>
     * <li>Create Queue Browser</li>
     * </ol>
     */
    private void addDefaultPermissions() {
        // Insertion order is the order getListOfPermissions() returns.
        permissions.addElement("CREATE_QUEUE_SENDER");
        permissions.addElement("CREATE_QUEUE_RECEIVER");
        permissions.addElement("CREATE_QUEUE_BROWSER");
    }

}
