/*
 * Carries a JMS ObjectMessage body in two forms: the Java object itself and its Java-serialized
 * bytes in data. setObject snapshots the object and serializes it at once. A message read by
 * fromStream keeps only raw bytes, and populateData later decompresses them and, unless the
 * message is marked encrypted, deserializes them, so getters call it first. Encrypted bodies stay
 * as bytes until decrypt is called. toStream compresses or encrypts data only when
 * isMessageCreated is true. The fromCacheStream and fromCSPStream paths deserialize as soon as
 * they have read.
 */
package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.Encryption.EncryptorImpl;
import pelvibex.jms.services.msg.Encryption.IEncryptor;
import pelvibex.jms.services.msg.PelvibexMessageConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * This class implements Pelvibex-JMS-specific ObjectMessage functionality.
 */
public class PelvibexObjectMessage extends PelvibexMessage implements ObjectMessage, Cloneable, ServicesErrorCodes {

    class CloneAdapter implements Cloneable {
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

    private Object object = null;
    /**
     * Chooses between a stream that resolves classes through the thread context class loader and a
     * plain ObjectInputStream; the one-argument constructor passes false.
     */
    private boolean isThreadContextClassLoaderUsed = true;
    /**
     * Holds the text of the last deserialization failure so getObject can report it later; only
     * resetFactoryObject clears it.
     */
    private String deserializationError=null;
    public PelvibexObjectMessage(boolean isWriteableMsg) {
        this(false, isWriteableMsg);
    }


    public PelvibexObjectMessage(boolean isThreadContextClassLoaderUsed, boolean isWriteableMsg) {
        super(PelvibexMessageConstants.ObjectMessage, isWriteableMsg);
        writeable = true;
        this.deserializationError=null;
        strJMSType = "ObjectMessage";
        this.isThreadContextClassLoaderUsed = isThreadContextClassLoaderUsed;
    }

    /**
     * The copy shares the source's object and data references rather than duplicating them; clone
     * relies on this.
     */
    PelvibexObjectMessage(PelvibexObjectMessage source) throws CloneNotSupportedException {
        super(source);
        writeable = true;
        object = source.object;
        data = source.data;
        m_strEncodingFormat = source.m_strEncodingFormat;
        m_bIsEncodingSimilar = source.m_bIsEncodingSimilar;
        m_blargeUTFSupported = source.m_blargeUTFSupported;
        isThreadContextClassLoaderUsed = source.isThreadContextClassLoaderUsed;
    }

    // ObjectMessage methods

    public Serializable getObject() throws JMSException {
        populateData();
        // The encrypted property alone decides this, so a message carrying it must be decrypted
        // before its object can be read.
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");

        Serializable i_object = null;
        if(deserializationError!=null)
            throw new MessageFormatException(deserializationError, "Error in Deserializing Object Message.");
        try {
            // A byte[] body is handed back as a new array so the caller cannot change the stored
            // copy; any other body is returned as the same instance.
            if (object instanceof byte[]) {
                i_object = new byte[((byte[]) object).length];
                System.arraycopy(object, 0, i_object, 0, ((byte[]) i_object).length);
            } else
                i_object = (Serializable) object;
        } catch (Exception e) {
            // Reached when the stored object cannot be cast to Serializable.
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexObjectMessage.class, "PelvibexObjectMessage.TheObjectIsNotSerializable"), "Error in Deserializing Object Message.");
        }
        return i_object;
    }

    public byte[] getData() throws PelvibexException {
        populateData();
        return data;
    }


    public int getSize() {
        // The total is cached after the first call; resetFactoryObject sets it back to 0 so the
        // next call counts again.
        if (totalBufferSize > 0)
            return totalBufferSize;

        totalBufferSize = super.calculateSize() + calculateSize() + OVERHEAD;
        return totalBufferSize;
    }
    public int getActualMessageSize() throws PelvibexException{
        // Unlike getSize this recomputes each time, after populateData has decompressed the bytes,
        // so it reports the current body size.
        populateData();
        return super.calculateSize()+calculateSize()+OVERHEAD;
    }

    public boolean getIsThreadContextClassLoaderUsed() {
        return isThreadContextClassLoaderUsed;
    }

    public void setObject(Serializable object) throws JMSException {
        if (!writeable) {
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        }
        // Byte arrays are copied directly; other objects go through a serialize-and-read round
        // trip so later changes by the caller do not reach the message.
        if (object instanceof byte[]) {
            byte[] byteobj = new byte[((byte[]) object).length];
            System.arraycopy(object, 0, byteobj, 0, byteobj.length);
            this.object = byteobj;
        } else {
            try {
                this.object = deepCopy(object);
            } catch (RuntimeException rte) {
                // If the round trip fails the caller's own instance is stored, and serializeObject
                // below reports whether it can be serialized at all.
                this.object = object;
            }
        }
        serializeObject();
    }

    // copies the object by serializing and deserializing it
    private Object deepCopy(Serializable object) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.flush();
            oos.close();
            byte[] buffer = baos.toByteArray();
            baos.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object copy = ois.readObject();
            ois.close();
            bais.close();
            return copy;
        } catch (IOException ioe) {
            // Both checked failures are turned into an unchecked exception, which setObject
            // catches.
            throw new RuntimeException();
        } catch (ClassNotFoundException cnfe) {
            throw new RuntimeException();
        }
    }

    // PelvibexMessage methods

    public void setData(byte[] obarray) {
        data = obarray;
    }

    public void setIsThreadContextClassLoaderUsed(boolean isThreadContextClassLoaderUsed) {
        this.isThreadContextClassLoaderUsed = isThreadContextClassLoaderUsed;
    }

    /**
     * Writes the base fields, then for minorVersion above 4001 a compression flag and, when it is
     * set, the compression ratio as a float, then the body length and bytes; fromStream reads the
     * same layout back.
     */
    public synchronized void toStream(DataOutput dos, int minorVersion) throws PelvibexException {
        try {
            super.toStream(dos, minorVersion);
            if (isMessageCreated) {
                // True when the encrypted property is absent or is true; only in that case is a
                // null body turned into an empty array.
                boolean isTargetClientCSPEnabled = !propertyExists("JMSX_IsMessageEncrypted") || getBooleanProperty("JMSX_IsMessageEncrypted");
                if (isTargetClientCSPEnabled) {
                    if (data == null) data = new byte[0];
                    if (propertyExists("JMSX_IsMessageEncrypted")) { // do encryption
                        if (getBooleanProperty("JMSX_IsMessageEncrypted")) encryptData();
                    }

                }
                // Compression runs after encryption, so the receiver decompresses first and
                // decrypts afterwards, the order populateData and decrypt follow.
                if (propertyExists("JMSX_IsMessageCompressed")) // do compression
                    compressData();
            }
            // Peers at version 4001 or below expect no compression header, and fromStream infers
            // the flag from the message property for them.
            if (minorVersion > 4001) {
                dos.writeBoolean(isCompressionDone);
                if (isCompressionDone) {
                    dos.writeFloat(getCompressionRatio());
                }
            }
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
        } catch (Exception te) {
            throw new PelvibexException(PelvibexObjectMessage.class, "OBJECT_WRITE_FAILURE_ERROR", "PelvibexObjectMessage.toStream.toBeFilled0", te);
        }

    }
    public void toCSPStream(DataOutput dos) throws PelvibexException {
        try {
            super.toCSPStream(dos);
            // The body is re-serialized from the current object on every call, so stale or
            // compressed bytes are never sent on this path.
            serializeObject();
            if (data == null) throw new PelvibexException(PelvibexObjectMessage.class, "IO_ERROR", "PelvibexObjectMessage.toCSPStream.toBeFilled1");
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
        } catch (Exception te) {
            throw new PelvibexException(PelvibexObjectMessage.class, "OBJECT_WRITE_FAILURE_ERROR", "PelvibexObjectMessage.toCSPStream.toBeFilled2", te);
        }

    }


    public Object fromCacheStream(DataInput dis) throws PelvibexException {
        try {
            super.fromCacheStream(dis);
            // The body is read as a length-prefixed block, then deserialized at once; the
            // redelivered flag follows the body in the stream.
            int sizeOfData = dis.readInt();
            data = new byte[sizeOfData];
            dis.readFully(data, 0, sizeOfData);
            deserializeData();
            // always set the JMS headers
            setJMSRedelivered(dis.readBoolean());
        } catch (Exception te) {
            throw new PelvibexException(PelvibexObjectMessage.class, "OBJECT_READ_FAILURE_ERROR", "PelvibexObjectMessage.fromCacheStream.toBeFilled3", te);
        }
        return this;
    }

    public void fromStream(DataInput dis, int minorVersion) throws PelvibexException {
        try {
            super.fromStream(dis, minorVersion);
            if (minorVersion > 4001) {
                isCompressionDone = dis.readBoolean();
                if (isCompressionDone) setCompressionRatio(dis.readFloat());
            } else {
                // Older streams carry no compression flag, so the property decides whether
                // populateData must decompress.
                isCompressionDone = propertyExists("JMSX_IsMessageCompressed");
            }

            int sizeOfData = dis.readInt();
            data = new byte[sizeOfData];
            dis.readFully(data, 0, sizeOfData);
            // Only raw bytes are kept here; clearing the flag makes populateData decompress and
            // deserialize them on the first getter call.
            isMessageCreated = false;

        } catch (Exception te) {
            throw new PelvibexException(PelvibexObjectMessage.class, "OBJECT_READ_FAILURE_ERROR", "PelvibexObjectMessage.fromStream.toBeFilled4", te);
        }
    }

    public void fromCSPStream(DataInput dis) throws PelvibexException {
        try {
            super.fromCSPStream(dis);
            int sizeOfData = dis.readInt();
            data = new byte[sizeOfData];
            dis.readFully(data, 0, sizeOfData);
            deserializeData();
        } catch (Exception te) {
            throw new PelvibexException(PelvibexObjectMessage.class, "OBJECT_READ_FAILURE_ERROR", "PelvibexObjectMessage.fromCSPStream.toBeFilled5", te);
        }
    }


    // PelvibexObjectMessage specific method(s)

    public void resetFactoryObject() {
        writeable = true;
        object = null;
        data = null;
        deserializationError = null;
        totalBufferSize = 0;
    }

    /**
     * The body is reset before super.clearBody, and writeable is set again afterwards so the
     * message can always be written once clearing ends.
     */
    public void clearBody() throws PelvibexException {
        resetFactoryObject();
        super.clearBody();
        writeable = true;
    }

    public Object clone() throws CloneNotSupportedException {
        return new PelvibexObjectMessage(this);
    }

    public void fillInMessageBody(javax.jms.Message msg) throws PelvibexException {
        try {
            if (!(msg instanceof javax.jms.ObjectMessage))
                throw new IllegalArgumentException("Invalid Argument, Expecting ObjectMessage instance as a parameter");

            javax.jms.ObjectMessage new_msg = (javax.jms.ObjectMessage) msg;
            Serializable object = new_msg.getObject();
            // A null source object is skipped, leaving this message's body as it was.
            if (object != null)
                setObject(object);
        } catch (JMSException e) {
            throw new PelvibexException(PelvibexObjectMessage.class, "MESSAGE_CONVERSION_FAILURE", "PelvibexObjectMessage.fillInMessageBody.toBeFilled6");//conversion of source message failed
        }
    }

    public void decrypt(String algo, String Key) throws PelvibexException {
        populateData();
        if (!propertyExists("JMSX_IsMessageEncrypted"))
            throw new PelvibexException(PelvibexObjectMessage.class, "MESSAGE_NOT_ENCRYPTED");
        // A second decrypt is refused unless the message has been rolled back, in which case the
        // earlier decrypted state is kept and the call returns.
        if (decryptionDone) {
            if (isRolledBack) {
                return;
            } else {
                throw new PelvibexException(PelvibexObjectMessage.class, "DECRYPTION_ALREADY_DONE");
            }
        }

        m_strKey = Key;
        m_strAlgo = algo;
        // An empty body has nothing to decrypt, so it is only marked as decrypted.
        if (data == null || data.length == 0) {
            decryptionDone = true;
        } else {
            try {
                IEncryptor encryptor = new EncryptorImpl();
                data = encryptor.decrypt(data, algo, Key);
                // Decrypted bytes are deserialized here because populateData skips this step while
                // the message is marked encrypted.
                deserializeData();
                decryptionDone = true;
            } catch (Exception e) {
                throw new PelvibexException(PelvibexObjectMessage.class, "UNABLE_TO_DECRYPT", e);
            }
        }
    }

    public void resetEncryptionStatus() {
        super.resetEncryptionStatus();
        // Dropping the bytes makes calculateSize rebuild them from the object the next time it
        // runs.
        data = null;
    }

    public void resetCompressionStatus() {
        data = null;
    }

    /**
     * calculates size of data sent to the queue
     *
     * @return the size of data sent to the queue as number of bytes
     */
    protected int calculateSize() {
        int size = 0;

        try {
            // Existing bytes are counted first; only if none exist is the object serialized to
            // measure it, which also stores the result in data.
            if (data != null)
                size = size + data.length;
            else if (object != null) {
                serializeObject();
                if (data != null)
                    size = size + data.length;
            }
        } catch (Exception ex) {
        }

        return size;
    }

    /*
     * Decompresses the received data if needed and, unless the message is
     * encrypted, deserializes it into the object.
     */
    void populateData() throws PelvibexException {
        // The flag makes repeated calls cheap: once the body has been processed, later getters do
        // no work.
        if (isMessageCreated) return;
        if (data == null)
            return;
        // Decompression must come first because both decryption and deserialization work on the
        // uncompressed bytes.
        if (isCompressionDone) decompressData();
        if (!propertyExists("JMSX_IsMessageEncrypted"))
            deserializeData();
        isMessageCreated = true;
    }


    int _getArrivedMessageType() {
        return PelvibexMessageConstants.ObjectMessage;
    }

    // helper methods to (de)serialize object

    private void serializeObject() throws JMSException {
        // A null object is stored as a zero-length body, so the stream writers never meet a null
        // array here.
        if (this.object == null) {
            data = new byte[0];
            return;
        }
        try {
            ByteArrayOutputStream baos = null;
            ObjectOutputStream oos = null;

            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(this.object);
            oos.flush();
            oos.close();

            data = baos.toByteArray();
            baos.close();
        } catch (NotSerializableException e1) {
            // Both failures keep the cause only as the error-code text of the
            // MessageFormatException.
            throw new MessageFormatException("Error in writing object on the stream. Object is not serializable.", e1.getMessage());
        } catch (IOException ioe) {
            throw new MessageFormatException("Error in writing object on the stream", ioe.getMessage());
        }
    }

    private int deserializeData() {

        try {
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;

            bais = new ByteArrayInputStream(data, 0, data.length);
            // The context loader lets classes be found that the loader of this class cannot see.
            if (isThreadContextClassLoaderUsed) {
                ClassLoader tcl = Thread.currentThread().getContextClassLoader();
                ois = new PelvibexObjectInputStreamWithClassLoader(bais, tcl);
            } else {
                ois = new ObjectInputStream(bais);
            }
            object = ois.readObject();
            bais.close();
            ois.close();
        } catch (Exception e) {
            // A failure is recorded for missing classes, non-serializable content or a non-empty
            // body; zero-length data fails at the stream header, but no error is recorded and the
            // object stays as it was.
            if(e instanceof ClassNotFoundException || e instanceof NotSerializableException || (data != null && data.length > 0))
                deserializationError=e.toString();
            return -1;
        }
        return 0;
    }

    /**
     * Uses the algorithm and key fields stored on the message; an empty or null body is left as it
     * is.
     */
    private void encryptData() throws PelvibexException {
        try {
            if (data != null && !(data.length == 0)) {
                IEncryptor encryptor = new EncryptorImpl();
                data = encryptor.encrypt(data, m_strAlgo, m_strKey);
            }
        } catch (Exception e) {
            throw new PelvibexException(PelvibexObjectMessage.class, "UNABLE_TO_ENCRYPT", e);
        }
    }

    private void compressData() throws PelvibexException {
        try {
            createCompressionManager();
            compressor.setCompressionLevel(getCompressionLevel());
            compressor.setCompressionStrategy(getCompressionStrategy());
            data = compressor.compress(data);
            setCompressionRatio(compressor.getCompressionRatio());
            // This flag is what toStream writes for newer peers, telling them to decompress.
            isCompressionDone = true;
        } catch (Exception e) {
            throw new PelvibexException(PelvibexObjectMessage.class, "UNABLE_TO_COMPRESS", e);
        }
    }

    private void decompressData() throws PelvibexException {
        try {
            createCompressionManager();
            byte[] data_Decompressed = compressor.decompress(data);
            setCompressionRatio(compressor.getCompressionRatio());
            data = data_Decompressed;
            // Clearing the flag stops populateData or a later send from treating the bytes as
            // still compressed.
            isCompressionDone = false;
        } catch (Exception e) {
            throw new PelvibexException(PelvibexObjectMessage.class, "UNABLE_TO_DECOMPRESS", e);
        }
    }



    private static class PelvibexObjectInputStreamWithClassLoader extends ObjectInputStream {

        private ClassLoader classLoader;

        PelvibexObjectInputStreamWithClassLoader(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        /**
         * Classes are looked up by name through the given loader without being initialized; a null
         * loader makes Class.forName use the bootstrap loader.
         */
        protected Class resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException {
            return Class.forName(v.getName(), false, classLoader);
        }
    }

}
