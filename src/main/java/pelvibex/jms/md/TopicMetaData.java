/*
 * Holds a topic's settings as string key/value pairs in one Hashtable, which every getter parses
 * on demand, falling back to a default when a key is absent, and every setter writes back as text.
 * The compression, encryption, storage, replication, retry and message-dropping options all read
 * and write that same table. toStream and fromStream serialize it after the fields the superclass
 * handles, and the stream version picks between a legacy fixed layout, the table alone, or both.
 * equals, deepCopy and toString all read the same table through the getters.
 */
package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.IPelvibexConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Deflater;

/*
config params include -
StorageURL
StorageType 
IsTemporary
IsEncrypted
EncryptionKey
EncryptionAlgo
IsCompressed
CompressionLevel
CompressionStrategy
 */
public class TopicMetaData extends JMSMetaData {

    //this will be used to determine the storage type
    public static byte DEFAULT_TOPIC_DATABASE = IPelvibexConstants.DEFAULT_DATABASE_TYPE;

    /**
     * Used by getReplicationEnabled when the ReplicationEnabled key is absent.
     */
    public static boolean DEFAULT_RPL_ENABLED = true;

    /**
     * Every value is stored as a String; writeConfigParams casts both keys and values to String,
     * so other types in the table fail on serialization.
     */
    private Hashtable configParams;

    public TopicMetaData() {
        configParams = new Hashtable();
    }

    public String getStorageURL() {
        return (String) configParams.get("StorageURL");
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case, so any other stored text reads as
     * false.
     */
    public boolean isTemporary() {
        String val = (String) configParams.get("IsTemporary");
        if (val != null) {
            return Boolean.valueOf(val).booleanValue();
        }
        return false;
    }

    /**
     * @return true if the contents of temp  files are encrypted, false
     *         otherwise
     */
    public boolean isEncrypted() {
        String val = (String) configParams.get("IsEncrypted");
        if (val != null) {
            return Boolean.valueOf(val).booleanValue();
        }
        return false;
    }

    public String getKey() {
        return (String) configParams.get("EncryptionKey");
    }

    public String getAlgo() {
        return (String) configParams.get("EncryptionAlgo");
    }

    /**
     * Fixed type code for topic metadata.
     */
    public byte getType() {
        return 100;
    }

    /**
     * Byte.parseByte throws NumberFormatException if the stored text is not a byte, for example
     * "300".
     */
    public byte getStorageType() {
        String val = (String) configParams.get("StorageType");
        if (val != null) {
            return Byte.parseByte(val);
        }
        return DEFAULT_TOPIC_DATABASE;
    }

    public boolean isCompressionEnabled() {
        String val = (String) configParams.get("IsCompressed");
        if (val != null) {
            return Boolean.valueOf(val).booleanValue();
        }
        return false;
    }

    /**
     * An absent key yields Deflater.DEFAULT_COMPRESSION (-1); a stored non-numeric value throws
     * NumberFormatException.
     */
    public int getCompressionLevel() {
        String val = (String) configParams.get("CompressionLevel");
        if (val == null) {
            return Deflater.DEFAULT_COMPRESSION;
        } else {
            return Integer.parseInt(val);
        }
    }

    public int getCompressionStrategy() {
        String val = (String) configParams.get("CompressionStrategy");
        if (val == null) {
            return Deflater.DEFAULT_STRATEGY;
        } else {
            return Integer.parseInt(val);
        }
    }

    /**
     * -1 means unset; the setter rejects values of zero or less, so -1 can never be stored through
     * it.
     */
    public int getRetryIntervalForPublishing() {
        String val = (String) configParams.get("RetryPublishInterval");
        if (val == null) {
            return -1;
        } else {
            return Integer.parseInt(val);
        }
    }

    /**
     * Returns the live table, so changes made through it change this object.
     */
    public Hashtable getConfigParams() {
        return this.configParams;
    }

    public boolean getReplicationEnabled() {
        String val = (String) configParams.get("ReplicationEnabled");
        if (val != null) {
            return Boolean.valueOf(val).booleanValue();
        } else {
            return DEFAULT_RPL_ENABLED;
        }
    }

    /**
     * Passing null removes the key, so getStorageURL returns null again.
     */
    public void setStorageURL(String URL) throws PelvibexException {
        if(URL==null)
        	configParams.remove("StorageURL");
        else
	        configParams.put("StorageURL", URL);
    }

    public void setTemporary(boolean isTmp) {
        configParams.put("IsTemporary", "" + isTmp);
    }

    /**
     * Enables encryption on the data in temp files
     *
     * @param algo Algorithm to be used for encryption.(DES or AES)
     * @param key  Key to be used for encryption and decryption.
     * @throws pelvibex.jms.common.PelvibexException
     */
    public void setEncryption(String algo, String key) throws PelvibexException {
        // Both null clears encryption entirely; exactly one null is an error; otherwise the
        // algorithm must be DES or AES, ignoring case, and is stored as given.
        if (key == null && algo == null) {
            configParams.remove("IsEncrypted");
            configParams.remove("EncryptionAlgo");
            configParams.remove("EncryptionKey");
        }
        else if (key == null || algo == null)
            throw new PelvibexException("Null value specified for Encryption key or algo.");
        else if (!algo.equalsIgnoreCase("DES") && !algo.equalsIgnoreCase("AES"))
            throw new PelvibexException("Encryption not supported for the algo " + algo);
        else {
            configParams.put("IsEncrypted", "true");
            configParams.put("EncryptionAlgo", algo);
            configParams.put("EncryptionKey", key);
        }
    }

    /**
     * Enables AES encryption on temp files with a default key.
     */
    public void setEncryption() {
        configParams.put("IsEncrypted", "true");
        configParams.put("EncryptionAlgo", "AES");
        configParams.put("EncryptionKey", "REPLACE_WITH_DEFAULT_KEY");
    }

    /**
     * Stored as decimal text, for example 5 becomes "5", and parsed back by getStorageType.
     */
    public void setStorageType(byte storageType) {
        configParams.put("StorageType", "" + storageType);
    }

    public void setRetryIntervalForPublishing(int pub) throws PelvibexException {
        if (pub <= 0)
            throw new PelvibexException("Interval cannot be less than or equal to zero");

        configParams.put("RetryPublishInterval", String.valueOf(pub));
    }

    public void setReplicationEnabled(boolean replicationEnabled) {
        this.configParams.put("ReplicationEnabled", "" + replicationEnabled);
    }

    /**
     * Replaces the table reference rather than copying the entries.
     */
    public void setConfigParams(Hashtable configParams) {
        this.configParams = configParams;
    }

    /**
     * Serializes the topic metadata to the <code>DataOutput</code>
     * provided
     *
     * @param os The stream to which the object is to be written
     * @throws java.io.IOException
     */
    public void toStream(DataOutput os, int version) throws IOException {
        // The superclass writes its own fields first; fromStream reads them back in the same order
        // before the topic fields.
        super.toStream(os, version);

        // From 3566 on, only the key/value table is written. Below that, the legacy fields come
        // first: for example, version 3500 writes URL, temporary flag, encryption, storage type
        // and compression, then the table, since 3500 is above 2239 and at least 3466.
        if (version >= 3566) {
            writeConfigParams(os);
        } else {
            String storageURL = getStorageURL();
            if (storageURL == null)
                os.writeUTF("");
            else
                os.writeUTF(storageURL);
            os.writeBoolean(isTemporary());
            boolean isEncrypted = isEncrypted();
            os.writeBoolean(isEncrypted);
            // The algorithm and key follow the flag only when it is true, which matches the
            // conditional read in fromStream.
            if (isEncrypted) {
                String algo = getAlgo();
                if (algo == null)
                    os.writeUTF("");
                else
                    os.writeUTF(algo);

                String key = getKey();
                if (key == null)
                    os.writeUTF("");
                else
                    os.writeUTF(key);

            }

            if (version > 2239) {
                os.writeByte(getStorageType());

                boolean comp = isCompressionEnabled();
                os.writeBoolean(comp);
                if (comp) {
                    os.writeInt(getCompressionLevel());
                    os.writeInt(getCompressionStrategy());
                }
            }

            //appended the configprops at the end.

            if (version >= 3466)
                writeConfigParams(os);
        }

    }

    /**
     * Reads the topic metadata from the <code>DataInput</code>
     * provided
     *
     * @param is The stream from which the object is to be read
     * @throws java.io.IOException
     */
    public void fromStream(DataInput is) throws IOException {

        // If the leading string is not a number, or cannot be read, version stays 2239 and the
        // string is passed on to the superclass, so text already consumed is not lost.
        int version = 2239;
        String strVersion = null;

        try {
            strVersion = is.readUTF();
            version = Integer.parseInt(strVersion);
        } catch (Exception e) {
        }

        // Only the 2239 case passes the consumed string; otherwise the superclass reads its fields
        // from the stream on its own.
        if (version == 2239)
            super.fromStream(is, strVersion);
        else
            super.fromStream(is);

        if (version >= 3566) {
            readConfigParams(is);
        } else {
            try {
                String storageURL = is.readUTF();
                if (!storageURL.equals(""))
                    setStorageURL(storageURL);
                setTemporary(is.readBoolean());
                boolean isEncrypted = is.readBoolean();
                // An empty algorithm or key falls back to the no-argument setEncryption, which
                // sets AES with its built-in key.
                if (isEncrypted) {
                    String algo = is.readUTF();
                    String key = is.readUTF();
                    if (!algo.equals("") && !key.equals(""))
                        setEncryption(algo, key);
                    else
                        setEncryption();
                }
                if (version > 2239) {
                    byte type = is.readByte();
                    //storage type 2 is mapped to the default topic database
                    if (type == 2)
                        type = DEFAULT_TOPIC_DATABASE;

                    setStorageType(type);
                    boolean bval = is.readBoolean();
                    if (bval)
                        enableCompression(is.readInt(), is.readInt());
                }
                // readConfigParams merges into the existing table, so entries it reads override
                // those set by the legacy fields above.
                if (version >= 3466)
                    readConfigParams(is);
            } catch (PelvibexException e) {
            }
        }

    }

    /**
     * compares with the specified metadata
     *
     * @param obj The object to be compared with
     */
    @Override
    public boolean equals(Object obj) {
        // A non-TopicMetaData object fails the cast and gives false; null passes the cast and
        // _equals returns false for it.
        try {
            return _equals((TopicMetaData) obj);
        } catch (ClassCastException e) {
            return false;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" , ");

        //Storage info
        sb.append("storageURL = ");
        sb.append(getStorageURL());
        sb.append(" , ");
        sb.append("Storage Type = ");
        // Any storage type other than FILE_BASED_DATABASE is shown as RDBMS.
        if (getStorageType() == IPelvibexConstants.FILE_BASED_DATABASE)
            sb.append("File based");
        else
            sb.append("RDBMS");
        sb.append(" , ");
        sb.append("Encryption enabled = ");
        boolean enabled = isEncrypted();
        sb.append(enabled);
        if (enabled) {
            sb.append(" , ");
            sb.append("Encryption key = ");
            // The key is masked, so its value never appears in the output.
            sb.append("********");
            sb.append(" , ");
            sb.append("Encryption Algo = ");
            sb.append(getAlgo());
        }
        sb.append(" , ");
        sb.append("Compression Enabled = ");
        enabled = isCompressionEnabled();
        sb.append(enabled);
        if (enabled) {
            sb.append(" , ");
            sb.append("Compression Level = ");
            sb.append(getCompressionLevel());
            sb.append(" , ");
            sb.append("Compression Strategy = ");
            sb.append(getCompressionStrategy());
        }

        sb.append("]");
        return sb.toString();
    }

    public void validateMetaData() throws PelvibexException {
        super.validateMetaData();
    }

    /**
     * Compression can be enabled on temp files. The compression is done with a
     * compression-level of -1 and with a compression-strategy
     * java.util.zip.Deflater.DEFAULT_STRATEGY;
     */
    public void enableCompression() {
        configParams.put("IsCompressed", "true");
        configParams.put("CompressionLevel", "" + Deflater.DEFAULT_COMPRESSION);
        configParams.put("CompressionStrategy", "" + Deflater.DEFAULT_STRATEGY);
    }

    /**
     * Compression can be enabled on temp files. The compression is done with
     * the given level and strategy
     *
     * @see java.util.zip.Deflater for more details
     */
    public void enableCompression(int level, int strategy) {
        configParams.put("IsCompressed", "true");
        configParams.put("CompressionLevel", level + "");
        configParams.put("CompressionStrategy", strategy + "");
    }

    /**
     * This should only be done if you want to force the server to never
     * ever drop your NonPersistent Messages.
     */
    public void disableMessageDropping() {
        // Also sets a retry interval of 10000, so getRetryIntervalForPublishing no longer returns
        // -1.
        configParams.put("NeverDropNPMessages", "true");
        configParams.put("RetryPublishInterval", String.valueOf(10000));
    }

    /**
     * Messages can be dropped only when the flag is unset or equals "false" in any case; any other
     * stored value keeps them.
     */
    public boolean canNPMessagesBeDropped() {
        String dropNP = (String) configParams.get("NeverDropNPMessages");
        return (dropNP == null || dropNP.equalsIgnoreCase("false"));
    }

    /**
     * Creates className by reflection, so it needs a no-argument constructor and must be a
     * TopicMetaData type; loading or instantiation failures leave copy null. Only the name,
     * description and a clone of the table are copied, and because the values are Strings the
     * cloned table shares nothing that can change.
     */
    public JMSMetaData deepCopy(String className) {
        JMSMetaData copy = null;
        try {
            TopicMetaData copytmp = (TopicMetaData) Class.forName(className).newInstance();

            //copy the name
            if (m_strName != null)
                copytmp.setName(m_strName);

            //copy the description
            if (m_strDescription != null)
                copytmp.setDescription(m_strDescription);

            //copy the config props
            if (configParams != null)
                copytmp.configParams = (Hashtable) configParams.clone();

            copy = copytmp;
        } catch (ClassNotFoundException e) {

        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {

        } catch (InternalError e) {
        }

        return copy;

    }

    /**
     * Compares the superclass fields, the storage type and the storage URL; other entries in the
     * table are not compared.
     */
    protected boolean _equals(TopicMetaData mdata) {

        if (mdata == null)
            return false;

        if (!super._equals(mdata))
            return false;

        boolean equals = (this.getStorageType() == mdata.getStorageType());
        if (!equals) return false;

        //check storageURL
        if (this.getStorageURL() != null ^ mdata.getStorageURL() != null) {
            // Exactly one side has a URL, so the two differ; when both are null, equals keeps its
            // true value from the storage type check.
            equals = false;
        } else if (this.getStorageURL() != null && mdata.getStorageURL() != null)
            equals = this.getStorageURL().equalsIgnoreCase(mdata.getStorageURL());

        return equals;
    }

    private void writeConfigParams(DataOutput os) throws IOException {
        // The layout is a count followed by that many key/value UTF pairs, which readConfigParams
        // reads back in the same order.
        os.writeInt(configParams.size());
        Enumeration keys = configParams.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) configParams.get(key);
            os.writeUTF(key);
            os.writeUTF(value);
        }
    }

    private void readConfigParams(DataInput is) throws IOException {
        int size = is.readInt();
        String key_string, value_string;

        for (int i = 0; i < size; i++) {
            key_string = is.readUTF();
            value_string = is.readUTF();
            configParams.put(key_string, value_string);
        }
    }

}
