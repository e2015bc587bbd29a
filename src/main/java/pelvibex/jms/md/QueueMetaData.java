package pelvibex.jms.md;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.IPelvibexConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Deflater;

public class QueueMetaData extends JMSMetaData {
    private Hashtable queueConfigParams = new Hashtable();

    /**
     * Constructor for the QueueMetaData object
     */
    public QueueMetaData() {
    }

    public String getStorageURL() {
        return (String) queueConfigParams.get("StorageURL");
    }

    public boolean isTemporary() {
        String str = (String) queueConfigParams.get("IsTemporary");
        if (str != null)
            return new Boolean(str).booleanValue();
        else
            return false;
    }

    public boolean isEncrypted() {
        String str = (String) queueConfigParams.get("IsEncrypted");
        if (str != null)
            return new Boolean(str).booleanValue();
        else
            return false;
    }

    public String getKey() {
        return (String) queueConfigParams.get("EncryptionKey");
    }

    public String getAlgo() {
        return (String) queueConfigParams.get("EncryptionAlgo");
    }

    /**
     * Gets the type attribute of the QueueMetaData object
     *
     * @return The type value
     */
    public byte getType() {
        return 101;
    }

    public byte getStorageType() {
        String str = (String) queueConfigParams.get("StorageType");
        if (str != null)
            return new Byte(str).byteValue();
        else
            return DEFAULT_QUEUE_DATABASE;
    }

    public boolean getReplicationEnabled() {
        String str = (String) queueConfigParams.get("ReplicationEnabled");
        if (str != null)
            return new Boolean(str).booleanValue();
        else
            return DEFAULT_RPL_ENABLED;
    }

    /**
     * Checks whether compression is enabled.
     *
     * @return The compressionEnabled value
     */
    public boolean isCompressionEnabled() {
        String str = (String) queueConfigParams.get("IsCompressed");
        if (str != null)
            return new Boolean(str).booleanValue();
        else
            return false;
    }

    public int getCompressionLevel() {
        String sLevel = (String) queueConfigParams.get("CompressionLevel");
        return (sLevel == null ? Deflater.DEFAULT_COMPRESSION : Integer.parseInt(sLevel));
    }

    public int getCompressionStrategy() {
        String sLevel = (String) queueConfigParams.get("CompressionStrategy");
        return (sLevel == null ? Deflater.DEFAULT_STRATEGY : Integer.parseInt(sLevel));
    }

    /**
     * get the dest config params.
     *
     * @return The configParams value
     */
    public Hashtable getConfigParams() {
        return queueConfigParams;
    }

    /**
     * Sets whether replication is enabled for the queue identified by this QueueMetaData
     * object.
     *
     * @param enabled replication-config
     */
    public void setReplicationEnabled(boolean enabled) {
        queueConfigParams.put("ReplicationEnabled", "" + enabled);
    }

    /**
     * Sets the storageURL attribute of the QueueMetaData object; a null value removes it.
     *
     * @param url The new storageURL value
     */
    public void setStorageURL(String url) throws PelvibexException {
        if (url == null)
            queueConfigParams.remove("StorageURL");
        else
            queueConfigParams.put("StorageURL", url);
    }

    /**
     * Sets the temporary attribute of the QueueMetaData object
     *
     * @param temporary The new temporary value
     */
    public void setTemporary(boolean temporary) {
        queueConfigParams.put("IsTemporary", "" + temporary);
    }

    /**
     * Sets encryption algo and encryption key to be used for encyptiong messages.
     *
     * @param algo algo string to be used for encrypting
     * @param key  password for this queue
     */
    public void setEncryption(String algo, String key) throws PelvibexException {
        if (key == null && algo == null) {
            queueConfigParams.remove("IsEncrypted");
            queueConfigParams.remove("EncryptionAlgo");
            queueConfigParams.remove("EncryptionKey");
        } else if (key == null || algo == null)
            throw new PelvibexException("Null value specified for Encryption key or algo.");
        else {
            if (algo.equalsIgnoreCase("DES") || algo.equalsIgnoreCase("AES")) {
                queueConfigParams.put("IsEncrypted", "true");
                queueConfigParams.put("EncryptionAlgo", algo);
                queueConfigParams.put("EncryptionKey", key);
            } else {
                throw new PelvibexException("Encryption not supported for the algo " + algo);
            }
        }
    }

    /**
     * sets the encryption to very basic level, ie, using a predefined key and AES algo so that
     * the messages are sent as encrypted packet.
     */
    public void setEncryption() {
        queueConfigParams.put("IsEncrypted", "true");
        queueConfigParams.put("EncryptionAlgo", "AES");
        queueConfigParams.put("EncryptionKey", "DEFAULT_DES_KEY_PLACEHOLDER");
    }

    public void setStorageType(byte storageType) {
        queueConfigParams.put("StorageType", "" + storageType);
    }

    /**
     * Sets the configParams value
     *
     * @param configParams The configParams value
     */
    public void setConfigParams(Hashtable configParams) {
        queueConfigParams = configParams;
    }

    /**
     * Write the contents of the <code>QueueMetaData</code> object to the specified stream.
     *
     * @param out Stream to which contents of the <code>QueueMetaData</code> object are to be
     *            written.
     * @exception IOException If there is an error occurred writing to the stream.
     */
    public void toStream(DataOutput out, int nMinorVersion) throws IOException {
        super.toStream(out, nMinorVersion);
        // SPECIFIC TO QueueMetaData
        if (nMinorVersion >= 3566) {
            out.writeInt(queueConfigParams.size());
            for (Enumeration e = queueConfigParams.keys(); e.hasMoreElements(); ) {
                String key = (String) (e.nextElement());
                String value = (String) queueConfigParams.get(key);
                out.writeUTF(key);
                out.writeUTF(value);
            }
        } else {

            String value = getStorageURL();
            if (value == null)
                out.writeUTF("");
            else
                out.writeUTF(value);

            out.writeBoolean(isTemporary());
            boolean bEncrypted = isEncrypted();

            out.writeBoolean(bEncrypted);
            if (bEncrypted) {
                value = getAlgo();
                if (value == null)
                    out.writeUTF("");
                else
                    out.writeUTF(value);

                value = getKey();
                if (value == null)
                    out.writeUTF("");
                else
                    out.writeUTF(value);
            }

            // CHANGED IN THE VERSION HIGHER THAN 2239
            int nObjVersion = nMinorVersion;
            if (nObjVersion > 2239) {
                out.writeByte(getStorageType());
                boolean bCompressEnabled = isCompressionEnabled();
                out.writeBoolean(bCompressEnabled);
                if (bCompressEnabled) {
                    out.writeInt(getCompressionLevel());
                    out.writeInt(getCompressionStrategy());
                }

            }
        }
    }

    /**
     * Read the contents of the <code>QueueMetaData</code> object from the specified stream.
     *
     * @param in Stream of which contents are to be read into the <code>QueueMetaData</code>
     *           object.
     * @exception IOException If there is an error occurred reading from the stream.
     */
    public void fromStream(DataInput in) throws IOException {
        int nVersion = 2239;
        String strVersion = null;
        try {
            strVersion = in.readUTF();
            nVersion = Integer.parseInt(strVersion);
        } catch (Exception e) {
            // nothing to be done
        }
        if (nVersion == 2239) {
            super.fromStream(in, strVersion);
        } else
            super.fromStream(in);
        // SPECIFIC TO QueueMetaData
        if (nVersion >= 3566) {
            int nSize = in.readInt();
            for (int i = 0; i < nSize; i++) {
                String key = in.readUTF();
                String value = in.readUTF();
                queueConfigParams.put(key, value);
            }
        } else {
            try {
                String value = in.readUTF();
                if (!value.equals("")) setStorageURL(value);

                setTemporary(in.readBoolean());
                boolean bEncrypted = in.readBoolean();
                if (bEncrypted) {
                    String algo = in.readUTF();
                    String key = in.readUTF();
                    if (algo.equals("") || key.equals("")) {
                        setEncryption();
                    } else
                        setEncryption(algo, key);
                }
                // CHANGED IN THE VERSION HIGHER THAN 2239
                int nObjVersion = nVersion;
                if (nObjVersion > 2239) {
                    byte type = in.readByte();
                    if (type == 2)
                        type = DEFAULT_QUEUE_DATABASE;
                    setStorageType(type);
                    boolean isCompressionEnabled = in.readBoolean();
                    if (isCompressionEnabled) {
                        int level = in.readInt();
                        int strategy = in.readInt();
                        enableCompression(level, strategy);
                    }
                }
            } catch (PelvibexException e) {
            }
        }
    }

    public boolean equals(Object a) {
        boolean b = false;
        try {
            QueueMetaData JMSMD = (QueueMetaData) a;
            b = _equals(JMSMD);
        } catch (ClassCastException e) {
            b = false;
        }
        return b;
    }

    /**
     * Returns a string containing the metadata attributes.
     *
     * @return a <code>String</code> containing the metadata attributes.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" , ");
        sb.append("storageURL = ");
        sb.append(getStorageURL());
        sb.append(" , ");
        sb.append("Storage Type = ");
        if (getStorageType() == IPelvibexConstants.FILE_BASED_DATABASE)
            sb.append("File based");
        else
            sb.append("RDBMS");
        sb.append(" , ");
        sb.append("Encryption enabled = ");
        boolean bEncrypted = isEncrypted();
        sb.append(bEncrypted);
        if (bEncrypted) {
            sb.append(" , ");
            sb.append("Encryption key = ");
            sb.append("********");
            sb.append(" , ");
            sb.append("Encryption Algo = ");
            sb.append(getAlgo());
        }
        sb.append(" , ");
        sb.append("Compression Enabled = ");
        boolean bCompress = isCompressionEnabled();
        sb.append(bCompress);
        if (bCompress) {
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

    public void enableCompression() {
        queueConfigParams.put("IsCompressed", "true");
        queueConfigParams.put("CompressionLevel", "" + Deflater.DEFAULT_COMPRESSION);
        queueConfigParams.put("CompressionStrategy", "" + Deflater.DEFAULT_STRATEGY);
    }

    public void enableCompression(int level, int strategy) {
        queueConfigParams.put("IsCompressed", "true");
        queueConfigParams.put("CompressionLevel", "" + level);
        queueConfigParams.put("CompressionStrategy", "" + strategy);
    }

    public static byte DEFAULT_QUEUE_DATABASE = IPelvibexConstants.DEFAULT_DATABASE_TYPE;
    public static boolean DEFAULT_RPL_ENABLED = true;

    public JMSMetaData deepCopy(String mdclass) {
        QueueMetaData jmsmd = null;
        try {
            Class c = Class.forName(mdclass);
            jmsmd = (QueueMetaData) c.newInstance();
            if (m_strName != null)
                jmsmd.setName(new String(m_strName));
            if (m_strDescription != null)
                jmsmd.setDescription(new String(m_strDescription));
            if (queueConfigParams != null)
                jmsmd.queueConfigParams = (Hashtable) (queueConfigParams.clone());
        } catch (InternalError ie) {
            return null;
        } catch (ClassNotFoundException cnfex) {
            return null;
        } catch (InstantiationException inEx) {
            return null;
        } catch (IllegalAccessException ilAException) {
            return null;
        }
        return jmsmd;
    }

    protected boolean _equals(QueueMetaData a) {
        boolean b = true;
        if (a == null)
            return false;

        b = super._equals(a);
        if (!b) return false;

        if (getStorageType() != a.getStorageType())
            return false;

        if ((getStorageURL() != null) ^ (a.getStorageURL() != null))
            return false;
        else if ((getStorageURL() != null) && (a.getStorageURL() != null))
            b = getStorageURL().equalsIgnoreCase(a.getStorageURL());

        return b;
    }
}
