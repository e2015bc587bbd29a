/*
 * Carries a JMS text body in two forms: the text string and the byte array data, which is what
 * goes on the wire. On send, toStream encodes or encrypts the text into data, may compress it,
 * then writes a length-prefixed block. fromStream only stores the raw bytes and clears
 * isMessageCreated, so decompressing and decoding wait until populateData runs from getText,
 * toString, decrypt or getActualMessageSize. The CSP and cache read paths decode at once instead.
 * getSize caches its result in totalBufferSize until resetFactoryObject clears it.
 */
package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.Encryption.EncryptorImpl;
import pelvibex.jms.services.msg.Encryption.IEncryptor;
import pelvibex.jms.services.msg.PelvibexMessageConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class PelvibexTextMessage extends PelvibexMessage implements TextMessage, Cloneable, ServicesErrorCodes {

    /**
     * Decoded body, null until it is set or until data is decoded.
     */
    private String text = null;

    public PelvibexTextMessage(boolean hasFullPermissions) {
        super(PelvibexMessageConstants.TextMessage, hasFullPermissions);
        writeable = true;
        strJMSType = "TextMessage";
    }

    /**
     * Decodes the body with the platform default charset, not the message encoding, and stores it
     * through setText, so an empty body gives empty text.
     */
    public PelvibexTextMessage(int messageType, byte[] header, byte[] body) throws JMSException {
        super(messageType, header, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
        writeable = true;
        setText(new String(body, 0, body.length));
    }

    public PelvibexTextMessage(int messageType, byte[] header, byte[] body, String methodName, boolean fEncrypted) throws JMSException {
        super(messageType, header, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT, methodName, fEncrypted);
        writeable = true;
        setText(new String(body));
    }

    public PelvibexTextMessage(int messageType, boolean dummy) {
        super(messageType, dummy);
        writeable = true;
    }

    /**
     * Backs clone: text and data are assigned, not copied, so the clone and the source share the
     * same byte array.
     */
    PelvibexTextMessage(PelvibexTextMessage msg) throws CloneNotSupportedException {
        super(msg);
        writeable = true;
        text = msg.text;
        data = msg.data;
        m_strEncodingFormat = msg.m_strEncodingFormat;
        m_bIsEncodingSimilar = msg.m_bIsEncodingSimilar;
        m_blargeUTFSupported = msg.m_blargeUTFSupported;
    }

    /**
     * Decodes any pending wire bytes first, and an encrypted message must go through decrypt
     * before its text can be read.
     */
    public String getText() throws JMSException {
        populateData();
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone) {
            throw new PelvibexException(PelvibexTextMessage.class, "MESSAGE_NOT_DECRYPTED");
        }

        return text;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Computed once and cached, where zero or below means not yet computed. Before populateData
     * runs, calculateSize counts the stored bytes, which may still be compressed.
     */
    public int getSize() {
        if (totalBufferSize <= 0) {
            totalBufferSize = super.calculateSize() + calculateSize() + OVERHEAD;
        }
        return totalBufferSize;
    }

    /**
     * Unlike getSize, this decodes pending data first and recomputes on every call without
     * caching.
     */
    public int getActualMessageSize() throws PelvibexException {
        populateData();
        return super.calculateSize() + calculateSize() + OVERHEAD;
    }

    /**
     * Null text is rejected before the writeable check, so a read-only message given null reports
     * the null error.
     */
    public void setText(String text) throws JMSException {
        if (text == null)
            throw new PelvibexException(PelvibexTextMessage.class, "INVALID_MESSAGE_NULL");
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        this.text = text;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Writes a message content to given stream
     * @param dos <code>DataOutput</code>
     * @throws PelvibexException
     */
    public synchronized void toStream(DataOutput dos, int arrivedProtocolId) throws PelvibexException {
        // The body is rebuilt only while isMessageCreated is set, so a message read by fromStream
        // and not yet decoded is forwarded with its bytes as they arrived. With no encrypted
        // property the text is encoded, and with the property true it is encrypted into data
        // instead. Compression runs afterwards, so it acts on the encoded or encrypted bytes.
        try {
            super.toStream(dos, arrivedProtocolId);

            if (isMessageCreated) {
                if (propertyExists("JMSX_IsMessageEncrypted")) {
                    if (getBooleanProperty("JMSX_IsMessageEncrypted")) {
                        encryptData();
                    } else {
                        setBooleanProperty("JMSX_IsMessageEncrypted", true);
                    }
                } else {
                    encodeText();
                }

                if (data == null) {
                    throw new PelvibexException(PelvibexTextMessage.class, "IO_ERROR", "PelvibexTextMessage.toStream.toBeFilled0");
                }
                if (propertyExists("JMSX_IsMessageCompressed")) {
                    compressData();
                }

            }
            // Peers above protocol 4001 expect a compression flag, followed by the ratio when the
            // flag is set, ahead of the length; fromStream reads the same layout.
            if (arrivedProtocolId > 4001) {
                dos.writeBoolean(isCompressionDone);
                if(isCompressionDone)
                    dos.writeFloat(getCompressionRatio());

            }

            // Length prefix, then the bytes. Any failure anywhere in this method is wrapped as a
            // write failure.
            dos.writeInt(data.length);
            dos.write(data);
        } catch (Exception e1) {
            throw new PelvibexException(PelvibexTextMessage.class, "OBJECT_WRITE_FAILURE_ERROR", "PelvibexTextMessage.toStream.toBeFilled1", e1);
        }
    }

    /**
     * Writes <code>CSPMessage</code> to a stream
     * @param dos <code>DataOutput</code>
     * @throws PelvibexException
     */
    public void toCSPStream(DataOutput dos) throws PelvibexException {
        try {
            super.toCSPStream(dos);
            // The CSP form encodes the text on every call, with no encryption, compression or
            // protocol-dependent flag.
            encodeText();
            if (data == null) {
                throw new PelvibexException(PelvibexTextMessage.class, "IO_ERROR", "PelvibexTextMessage.toCSPStream.toBeFilled2");
            }
            dos.writeInt(data.length);
            dos.write(data);
        } catch (Exception e1) {
            throw new PelvibexException(PelvibexTextMessage.class, "OBJECT_WRITE_FAILURE_ERROR", "PelvibexTextMessage.toCSPStream.toBeFilled3", e1);
        }
    }

    /**
     * Reads from the message from the cache stream
     * @param dis
     * @return PelvibexTextMessage
     * @throws PelvibexException
     */
    public Object fromCacheStream(DataInput dis) throws PelvibexException {
        try {
            // Cache records are decoded at once and end with the redelivered flag after the body
            // bytes.
            super.fromCacheStream(dis);
            int length = dis.readInt();
            data = readBytes(dis, length);
            decodeText();
            setJMSRedelivered(dis.readBoolean());
            return this;
        } catch (Exception e1) {
            throw new PelvibexException(PelvibexTextMessage.class, "OBJECT_READ_FAILURE_ERROR", "PelvibexTextMessage.fromCacheStream.toBeFilled4", e1);
        }
    }

    /**
     * Reads message content from the given stream
     * @param dis <code>DataInput</code>
     * @throws PelvibexException
     */
    public void fromStream(DataInput dis, int arrivedProtocolId) throws PelvibexException {
        try {
            super.fromStream(dis, arrivedProtocolId);
            // Must mirror toStream. For protocols up to 4001 the compression state comes from the
            // message property instead of the stream.
            if (arrivedProtocolId > 4001) {
                isCompressionDone = dis.readBoolean();
                if (isCompressionDone)
                    setCompressionRatio(dis.readFloat());
            }
            else
            {
                isCompressionDone = propertyExists("JMSX_IsMessageCompressed");
            }
            int len = -1;
            len = dis.readInt();
            // A length of zero or below leaves data and isMessageCreated unchanged. Otherwise the
            // bytes are kept raw and marked for lazy decoding in populateData.
            if (len > 0) {
                data = readBytes(dis, len);
                isMessageCreated = false;
            }

        } catch (Exception e1) {
            throw new PelvibexException(PelvibexTextMessage.class, "OBJECT_READ_FAILURE_ERROR", "PelvibexTextMessage.fromStream.toBeFilled5", e1);
        }
    }

    /**
     * Reads message content from the given stream that was written using <code>CSP</code> protocol.
     * <code>fromStream(dis, arrivedProtocolId)</code> must be used when data is written while native communication.
     * @param dis <code>DataInput</code>
     * @throws PelvibexException
     */
    public void fromCSPStream(DataInput dis) throws PelvibexException {
        try {
            super.fromCSPStream(dis);
            int len = dis.readInt();
            data = readBytes(dis, len);
            // Decoded right away, unlike fromStream; a negative length fails inside readBytes.
            decodeText();
        } catch (Exception e1) {
            throw new PelvibexException(PelvibexTextMessage.class, "OBJECT_READ_FAILURE_ERROR", "PelvibexTextMessage.fromCSPStream.toBeFilled6", e1);
        }
    }

    public void resetFactoryObject() {
        writeable = true;
        text = null;
        data = null;
        // Clearing the cached size makes getSize recompute for the next body.
        totalBufferSize = 0;
    }

    public void clearBody() throws PelvibexException {
        resetFactoryObject();
        super.clearBody();
        // Set again after the superclass clears the body, so the message stays writeable whatever
        // that call does to the flag.
        writeable = true;
    }

    public Object clone() throws CloneNotSupportedException {
        return new PelvibexTextMessage(this);
    }

    /**
     * A source that is not a TextMessage is ignored. A JMS failure while reading or setting its
     * text becomes a conversion failure.
     */
    public void fillInMessageBody(Message msg) throws PelvibexException {
        try {
            setText(((TextMessage) msg).getText());
        } catch (JMSException e) {
            throw new PelvibexException(PelvibexTextMessage.class, "MESSAGE_CONVERSION_FAILURE", "PelvibexTextMessage.fillInMessageBody.toBeFilled7");
        } catch (ClassCastException cce) {
            // not a text message: body is left unchanged
        }
    }

    /**
     * Pending bytes are decompressed and decoded first, then decrypted and decoded again. A second
     * call throws unless the message was rolled back, in which case it returns quietly. Null or
     * empty data is only marked as decrypted, and the key and algorithm are stored in either case.
     */
    public void decrypt(String algo, String key) throws PelvibexException {
        populateData();
        if (!propertyExists("JMSX_IsMessageEncrypted")) {
            throw new PelvibexException(PelvibexTextMessage.class, "MESSAGE_NOT_ENCRYPTED");
        }
        if (decryptionDone) {
            if (isRolledBack) {
                return;
            }
            throw new PelvibexException(PelvibexTextMessage.class, "DECRYPTION_ALREADY_DONE");
        }

        this.m_strKey = key;
        this.m_strAlgo = algo;

        if (data != null && data.length > 0) {
            IEncryptor encryptor = new EncryptorImpl();
            data = encryptor.decrypt(data, algo, key);
            decodeText();
            decryptionDone = true;
        } else {
            decryptionDone = true;
        }
    }

    public void resetEncryptionStatus() {
        super.resetEncryptionStatus();
        // With data dropped, the next toStream rebuilds the bytes from text, provided
        // isMessageCreated is set.
        data = null;
    }

    public void resetCompressionStatus()
    {
        data = null;
    }

    /**
     * Decodes pending data so the text appears; if decoding fails, the error is appended and the
     * text printed may be null.
     */
    public String toString() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(super.toString());
        strBuffer.append("Data = ");

        try {
            if (text == null) {
                populateData();
            }
        } catch (PelvibexException e) {
            strBuffer.append(e);
        }

        strBuffer.append(text);
        return strBuffer.toString();
    }

    /**
     * Prefers the byte length of data. With only text it counts characters, which differs from the
     * encoded byte count when characters take more than one byte.
     */
    protected int calculateSize() {
        int size = 0;
        if (data != null) {
            size = data.length;
        } else if (text != null) {
            size = text.length();
        }
        return size;
    }

    /**
     * Runs once per received body: decompress if flagged, decode, then set isMessageCreated so
     * later calls and toStream treat the text as the source.
     */
    void populateData() throws PelvibexException {
        if (!isMessageCreated && data != null) {
            if (isCompressionDone)
                decompressData();
            decodeText();
            isMessageCreated = true;
        }
    }

    int _getArrivedMessageType() {
        return PelvibexMessageConstants.TextMessage;
    }

    /**
     * Reads in chunks of at most 8192 bytes, so memory grows with the bytes actually received
     * rather than with the declared length. For 20000 it reads 8192, 8192 and then 3616. A stream
     * that ends early makes readFully throw EOFException.
     */
    private static byte[] readBytes(DataInput dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid data length: " + length);
        }
        byte[] buf = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            dis.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Text takes priority over existing data. With neither, data becomes an empty array, so a zero
     * length is written.
     */
    private void encodeText() throws PelvibexException {
        try {
            if (text != null) {
                data = _encode(text);
            } else if (data == null) {
                data = new byte[0];
            }
        } catch (Exception e) {
            throw new PelvibexException(e);
        }
    }

    /**
     * Returns -1 and leaves text untouched when there is no data, and 0 after decoding.
     */
    private int decodeText() throws PelvibexException {

        if (data == null) return -1;
        try {
            text = _decode(data);
            return 0;
        }
        catch (Exception e) {
            throw new PelvibexException(e);
        }
    }

    /**
     * Encrypts the text bytes in the message encoding with the algorithm and key held by the
     * message. If that encoding is unknown, it prints a warning and uses the default charset.
     */
    private void encryptData() throws PelvibexException {
        try {
            if (text != null) {
                IEncryptor encryptor = new EncryptorImpl();
                try {
                    data = encryptor.encrypt(text.getBytes(m_strEncodingFormat), m_strAlgo, m_strKey);
                } catch (UnsupportedEncodingException e) {
                    System.err.println("Warn :: " + "Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + e.getMessage());
                    data = encryptor.encrypt(text.getBytes(), m_strAlgo, m_strKey);
                }
            } else if (data == null) {
                data = new byte[0];
            }
        } catch (Exception e) {
            throw new PelvibexException(PelvibexTextMessage.class, "UNABLE_TO_ENCRYPT", e);
        }
    }


    /**
     * Level and strategy come from the message before compressing. The ratio is then recorded and
     * isCompressionDone set, so toStream writes the flag and ratio.
     */
    private void compressData() throws PelvibexException {
        try {

            createCompressionManager();
            compressor.setCompressionLevel(getCompressionLevel());
            compressor.setCompressionStrategy(getCompressionStrategy());
            data = compressor.compress(data);
            setCompressionRatio(compressor.getCompressionRatio());
            isCompressionDone = true;
        } catch (Exception ex) {
            throw new PelvibexException(PelvibexTextMessage.class, "UNABLE_TO_COMPRESS", ex);
        }
    }

    /**
     * Clears isCompressionDone after inflating, so populateData does not decompress the same bytes
     * again.
     */
    private void decompressData() throws PelvibexException {
        try {
            createCompressionManager();
            byte[] decompressData = compressor.decompress(data);
            setCompressionRatio(compressor.getCompressionRatio());
            data = decompressData;
            isCompressionDone = false;
        } catch (Exception ex) {
            throw new PelvibexException(PelvibexTextMessage.class, "UNABLE_TO_DECOMPRESS", ex);
        }
    }
}
