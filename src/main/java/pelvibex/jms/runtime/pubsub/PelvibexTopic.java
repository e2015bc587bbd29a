/*
 * Represents a JMS topic whose settings live in a TopicMetaData object: nearly every getter and
 * setter delegates to it, while the inherited m_strName and the hierarchical flag are cached
 * copies derived from the metadata name. The constructor taking metadata, setName and readExternal
 * each refresh both caches, so any new way of changing the name must do the same. getReference
 * exports the metadata as JNDI string addresses, and writeExternal and readExternal move it
 * through the metadata's own stream format.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.md.TopicMetaData;
import pelvibex.jms.runtime.common.PelvibexDestination;
import pelvibex.jms.services.nm.ITopicBase;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
	 * This class implements javax.jms.Topic object.
	 */

public class PelvibexTopic extends PelvibexDestination implements ITopicBase, Topic, Externalizable, Referenceable
{

	private TopicMetaData metaData;
									/**
									 * Determines if this topic is activated or not.
									 */
	private boolean active = true;

	/**
	 * True when the topic name contains '*', e.g. "sales.*"; writeExternal does not store it, and
	 * readExternal recomputes it from the name.
	 */
	private transient  boolean hierarchical = false;


	private String originalReplyTo;

	private Vector permissions = new Vector();


	/**
	 * Public no-argument constructor, which Externalizable needs for deserialization; it creates
	 * empty metadata so readExternal has an object to fill.
	 */
	public PelvibexTopic()
	{
    	super();
		metaData = new TopicMetaData();
		initPermissions();
	}

	public PelvibexTopic(TopicMetaData metaData) throws PelvibexException
	{
        super();
		this.metaData = metaData;
		// Caches the name in the inherited field that getTopicName returns; the metadata name must
		// not be null, because the next line calls indexOf on it.
		m_strName = this.metaData.getName();
		hierarchical = m_strName.indexOf('*') != -1;
		initPermissions();
	}

	public String getTopicName()
	{
		return m_strName;
	}

	public TopicMetaData getMetaData()
	{

		return metaData;
	}

	public String getName()
	{
		return metaData.getName();
	}

	public String getDescription()
	{
		return metaData.getDescription();
	}


	public String getStorageURL()
	{
		return metaData.getStorageURL();
	}


	public boolean isTemporary()
	{
		return metaData.isTemporary();
	}

	public boolean isEncrypted()
	{
		return metaData.isEncrypted();
	}

	public String getKey()
	{
		return metaData.getKey();
	}

	public String getAlgo()
	{
		return metaData.getAlgo();
	}
	public byte getType()
	{
		return metaData.getType();
	}

	public byte getStorageType()
	{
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
	 * Enumerates the permission names added by initPermissions, which each constructor calls once.
	 */
	public Enumeration getListOfPermissions()
	{
		return permissions.elements();
	}

	@Override
	public Reference getReference()
	{
		// The reference names this class and the object factory class by string; the storage type
		// byte is stored as its decimal text, e.g. 2 becomes "2".
		Reference ref = new Reference("pelvibex.jms.runtime.pubsub.PelvibexTopic",
				"pelvibex.jms.runtime.pubsub.PelvibexPubSubObjectFactory", null);
		ref.add(new StringRefAddr("DestinationName", getName()));
		ref.add(new StringRefAddr("DestinationDesc", getDescription()));
		ref.add(new StringRefAddr("DestinationStorageType", "" + getStorageType()));
		ref.add(new StringRefAddr("DestinationStorageUrl", getStorageURL()));
		ref.add(new StringRefAddr("EncryptionAlgo", getAlgo()));
		ref.add(new StringRefAddr("EncryptionKey", getKey()));
		// Without compression the reference carries no level or strategy addresses.
		if(metaData.isCompressionEnabled())
		{
			ref.add(new StringRefAddr("CompressionLevel", ""+getCompressionLevel()));
			ref.add(new StringRefAddr("CompressionStrategy", ""+getCompressionStrategy()));
		}

		return ref;
	}

	@Override
	public void setName(String name)
	{
		// Updates the cached name, the metadata and the hierarchical flag together, so
		// getTopicName, getName and hasHierarchialTopicSet agree.
		m_strName = name;
		metaData.setName(m_strName);
		hierarchical = m_strName.indexOf('*') != -1;
	}

	public void setDescription(String desc)
	{
		metaData.setDescription(desc);

	}






	public void setStorageURL(String url) throws PelvibexException
	{
		metaData.setStorageURL(url);
	}

	public void setTemporary(boolean temporary)
	{
		metaData.setTemporary(temporary);
	}




	public void setEncryption(String algo, String key) throws PelvibexException
	{
		metaData.setEncryption(algo, key);
	}


	public void setEncryption()
	{
		metaData.setEncryption() ;
	}

	public void setStorageType(byte type)
	{
		metaData.setStorageType(type);
	}

    public void setCompression()
    {
        metaData.enableCompression();
    }

    public void setCompression(int level,int strategy)
    {
        metaData.enableCompression(level,strategy);
    }

	public boolean hasHierarchialTopicSet()
	{
		return hierarchical;
	}

	public String toString()
	{
		return "Pelvibex JMS Topic : " + getTopicName();
	}

	/***********************************************************************************************************************************************************
	 * Externalization methods
	 **********************************************************************************************************************************************************/
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Only the metadata is written; active, originalReplyTo and the permissions list are not
		// part of the stream.
		metaData.toStream (out,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Reads into the existing metadata object, then re-derives the cached name and
		// hierarchical flag that writeExternal did not store.
		metaData.fromStream(in);
		m_strName = metaData.getName();
		hierarchical = m_strName.indexOf('*') != -1;
	}

	/**
	 * active is read and written under the object's lock.
	 */
	synchronized boolean isActive()
	{
		return active;
	}

	String getOriginalReplyTo()
	{
		return originalReplyTo;
	}

	synchronized void setActive(boolean active)
	{
		this.active = active;
	}

	void setOriginalReplyTo(String originalReplyTo)
	{
		this.originalReplyTo = originalReplyTo;
	}

	private void initPermissions()
	{
		permissions.addElement("CREATE_DURABLE_SUBSCRIBER");
		permissions.addElement("CREATE_PUBLISHER");
		permissions.addElement("CREATE_SUBSCRIBER");
		permissions.addElement("UNSUBSCRIBE");
	}
}
