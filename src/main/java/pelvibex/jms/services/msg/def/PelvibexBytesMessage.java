package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.BasicClassTypes;
import pelvibex.jms.services.msg.Encryption.EncryptorImpl;
import pelvibex.jms.services.msg.Encryption.IEncryptor;
import pelvibex.jms.services.msg.PelvibexMessageConstants;
import pelvibex.jms.util.RecyclableBufferedObjectInputStream;
import pelvibex.jms.util.RecyclableBufferedObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * The body exists in one of three forms. data holds the bytes as received, readStream is used in
 * read mode and writeStream in write mode, and the writeable flag selects which is current. Reads
 * need writeable false and a readStream, and writes need writeable true.
 */
public class PelvibexBytesMessage extends PelvibexMessage implements BytesMessage, Cloneable, ServicesErrorCodes
{

    //Instance Obtained to read from the Message...
    private RecyclableBufferedObjectInputStream readStream = null;

    //Instance obtained to write to the Message...
    private RecyclableBufferedObjectOutputStream writeStream = null;

    //This backup is kept for reseting the encryption status
    private RecyclableBufferedObjectOutputStream encryptionBackup = null;

    //This backup is kept for reseting the compression status
    private RecyclableBufferedObjectOutputStream compressionBackup = null;

    /**
     * 1 is this class's body type code, the same value _getArrivedMessageType returns.
     */
    public PelvibexBytesMessage(boolean isClient)
    {
        super(PelvibexMessageConstants.BytesMessage, isClient);
        writeable = true;
        strJMSType = "BytesMessage";
    }

    /**
     * The copy always starts in write mode. Its bytes come from the source's writeStream when the
     * source is in write mode, and otherwise from its readStream. A stream failure is reported as
     * CloneNotSupportedException.
     */
    PelvibexBytesMessage(PelvibexBytesMessage fiorMsg) throws CloneNotSupportedException
    {
        super(fiorMsg);
        writeable = true;

        //The clone always goes into writeable mode
        readStream = null;
        writeStream = RecyclableBufferedObjectOutputStream.getObject();
        writeStream.reset();

        try
        {
            if (fiorMsg.writeable && fiorMsg.writeStream != null)
                fiorMsg.writeStream.cloneTo(writeStream);
            else if (fiorMsg.readStream != null)
                fiorMsg.readStream.cloneTo(writeStream);
        }
        catch (IOException ex)
        {
            throw new CloneNotSupportedException(FMQI18Nutil.getL10NMsg(PelvibexBytesMessage.class, "UnabledToCloneStreamMessage"));
        }
        m_blargeUTFSupported = fiorMsg.m_blargeUTFSupported;
        m_strEncodingFormat = fiorMsg.m_strEncodingFormat;
        m_bIsEncodingSimilar = fiorMsg.m_bIsEncodingSimilar;

    }


       /**
        * This method gives the size of the message body in bytes
        *
        * @return the size of the message body in bytes
        */

       public int getSize()
       {
           // Cached in totalBufferSize: 100, plus the header size, plus the body size. For
           // example, a 200-byte header and a 50-byte body give 350. Later writes do not change
           // the cached value. clearBody sets it back to 0 to force a recount.
           if (totalBufferSize <= 0)
               totalBufferSize = OVERHEAD + super.calculateSize() + calculateSize();
           return totalBufferSize;
       }

    /**
     * Gets the number of bytes of the message body when the message is in read-only mode.
     * The value returned can be used to allocate a byte array.
     * The value returned is the entire length of the message body, regardless of where the pointer
     * for reading the message is currently located.
     *
     * @throws JMSException        if JMS fails to read message  due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     */
    public long getBodyLength() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");
        return readStream.getLength();
    }

    /**
     * Returns the actual message size
     *
     * @return the actual size that this messages consumes when it was received from the wire.
     */
    public int getActualMessageSize() throws PelvibexException
    {
        // Unlike getSize, this is never cached, and it builds the body first so received data is
        // counted.
        populateData();
        int totalStreamLength = OVERHEAD + super.calculateSize();
        return totalStreamLength + calculateSize();
    }

    /**
     * Reads a <CODE>boolean</CODE> from the bytes message stream.
     *
     * @return the <CODE>boolean</CODE> value read.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public boolean readBoolean() throws JMSException
    {
        // Order matters here. First the body is built from received data, then the mode is
        // checked, then the encryption check runs, since an undecrypted readStream still holds
        // cipher text.
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            // Only 0 and 1 are accepted. Any other byte is an error rather than being read as
            // true.
            byte i = readStream.readByte();
            if (i == 0)
            {
                return false;
            }
            if (i == 1)
            {
                return true;
            }
            else
            {
                throw new PelvibexException(PelvibexBytesMessage.class, "MESSAGE_READ_ERROR", "PelvibexBytesMessage.readBoolean.toBeFilled0");
            }
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException(PelvibexBytesMessage.class, "MESSAGE_READ_ERROR", "PelvibexBytesMessage.readBoolean.toBeFilled1", e);
        }
    }

    /**
     * Reads a signed 8-bit value from the bytes message stream.
     *
     * @return the next byte from the bytes message stream as a signed 8-bit
     *         <CODE>byte</CODE>.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public byte readByte() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException(PelvibexBytesMessage.class, "MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readByte();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException(PelvibexBytesMessage.class, "MESSAGE_READ_ERROR", "PelvibexBytesMessage.readByte.toBeFilled2", e);
        }
    }

    /**
     * Reads a unsigned 8-bit value from the bytes message stream.
     *
     * @return the next byte from the bytes message stream, interpreted as an
     *         unsigned 8-bit number.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public int readUnsignedByte() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException(PelvibexBytesMessage.class, "MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readUnsignedByte();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read unsigned byte value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a signed 16-bit number from the bytes message stream.
     *
     * @return the next two bytes from the bytes message stream as a signed
     *         16-bit <CODE>short</CODE>.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public short readShort() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readShort();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read short value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a unsigned 16-bit number from the bytes message stream.
     *
     * @return the next two bytes from the bytes message stream, interpreted as
     *         an unsigned 16-bit number.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public int readUnsignedShort() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readUnsignedShort();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read unsigned short value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a Unicode character from the bytes message stream.
     *
     * @return the next two bytes from the bytes message stream as a Unicode
     *         character.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public char readChar() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readChar();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read char value from underlying byte message, I/O exception occurred.", e);
        }
    }


    /**
     * Reads a signed 32-bit integer from the bytes message stream.
     *
     * @return the next four bytes from the bytes message stream, interpreted as
     *         an <CODE>int</CODE>.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public int readInt() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readInt();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read int value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a signed 64-bit integer from the bytes message stream.
     *
     * @return the next eight bytes from the bytes message stream, interpreted
     *         as a <CODE>long</CODE>.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */

    public long readLong() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readLong();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read long value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a <CODE>float</CODE> from the bytes message stream.
     *
     * @return the next four bytes from the bytes message stream, interpreted as
     *         a <CODE>float</CODE>.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public float readFloat() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readFloat();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read float value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a <CODE>double</CODE> from the bytes message stream.
     *
     * @return the next eight bytes from the bytes message stream, interpreted as
     *         a <CODE>double</CODE>.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public double readDouble() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readDouble();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read double value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads in a string that has been encoded using a modified UTF-8
     * format from the bytes message stream.
     *
     * @return a Unicode string from the bytes message stream.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public String readUTF() throws JMSException
    {
        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            if (m_blargeUTFSupported)
            {
                //Versions above 3466 (or an unknown version) use the custom large UTF format
                if ((version > 3466) || (version == -1))
                {
                    return readLargeUTF();
                }
                return readStream.readUTF();
            }
            return readStream.readUTF();
        }
        catch (EOFException e)
        {
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read UTF String value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a byte array from the bytes message stream.
     * <p/>
     * <P>If the length of array <CODE>value</CODE> is less than the number of
     * bytes remaining to be read from the stream, the array should
     * be filled. A subsequent call to reset the stream will allow
     * the same data to be read again. A subsequent call to this method will
     * read the remaining bytes at this point the stream value should be
     * reset.
     *
     * @param value the buffer into which the data is read.
     * @return the total number number of bytes read into the buffer or -1
     *         if there is no more data.
     * @throws JMSException             if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException if message is in write-only mode.
     * @throws MessageEOFException      if unexpected end of message stream is reached.
     */
    public int readBytes(byte[] value) throws JMSException
    {
        // Null is rejected before populateData, so a bad argument never triggers the body build.
        if (value == null)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Error::Byte Array to be read is passed as null");

        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readBytes(value);
        }
        catch (EOFException e)
        {
            // readStream signals a fully read body with an EOFException carrying this message.
            // That case maps to -1, as BytesMessage requires. Any other EOF means the data ran
            // short and is reported as MessageEOFException.
            if ("Data Read Error".equalsIgnoreCase(e.getMessage())) return -1;//All the data got completely read   
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read byte[] value from underlying byte message, I/O exception occurred.", e);
        }
    }

    /**
     * Reads a portion of the bytes message stream.
     *
     * @param value  the buffer into which the data is read.
     * @param length the number of bytes to read.
     * @return the total number number of bytes read into the buffer or -1
     *         if there is no more data.
     * @throws JMSException			if JMS fails to read message due to internal error.
     * @throws MessageNotReadableException  if message is in write-only mode.
     * @throws MessageEOFException	if unexpected end of message stream is reached.
     */

    public int readBytes(byte[] value, int length) throws JMSException
    {
        // The argument is checked before any state changes. Length 0 is allowed, and the read
        // always fills from index 0.
        if ((value == null) || (value.length < length) || (length < 0))
            throw new IndexOutOfBoundsException("Invalid length or null byte array");

        populateData();
        if (readStream == null || writeable)
            throw new MessageNotReadableException("Attempt to read a write-only message");

        //Checking whether the Message body is Encrypted
        if (propertyExists("JMSX_IsMessageEncrypted") && !this.decryptionDone)
        {
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        }

        try
        {
            return readStream.readBytes(value, 0, length);
        }
        catch (EOFException e)
        {
            if ("Data Read Error".equalsIgnoreCase(e.getMessage())) return -1;//All the data got completely read   
            throw new MessageEOFException("End of file encountered");
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read byte[] of specified length from underlying byte message, I/O exception occurred.", e);
        }
    }

    //--------------------------------------
    //          Write methods
    //--------------------------------------

    /**
     * Writes a <CODE>boolean</CODE> to the bytes message stream as a 1-byte
     * value.  The value <CODE>true</CODE> is written as the value
     * <CODE>(byte)1</CODE>; the value <CODE>false</CODE> is written as
     * the value <CODE>(byte)0</CODE>.
     *
     * @param value the <CODE>boolean</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeBoolean(boolean value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            // writeStream is taken from the pool and reset on the first write only. Every write
            // method repeats this, so any of them may be the first.
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.writeBoolean(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write boolean to underlying byte message, " + "exception occurred:: " + value, e);
        }
    }

    /**
     * Writes a <CODE>byte</CODE> to the bytes message stream as a 1-byte
     * value.
     *
     * @param value the <CODE>byte</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeByte(byte value) throws JMSException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.write(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write byte to underlying byte message, " + "exception occurred:: " + value, e);
        }
    }

    /**
     * Writes a <CODE>short</CODE> to the bytes message stream as two bytes,
     * high byte first.
     *
     * @param value the <CODE>short</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeShort(short value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.writeShort(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write short to underlying byte message, " + "exception occurred:: " + value, e);
        }
    }

    /**
     * Writes a <CODE>char</CODE> to the bytes message stream as a 2-byte
     * value, high byte first.
     *
     * @param value the <CODE>char</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeChar(char value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.writeChar(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write char to underlying byte message, " +
                    "exception occurred:: " + value, e);
        }
    }

    /**
     * Writes an <CODE>int</CODE> to the bytes message stream as four bytes,
     * high byte first.
     *
     * @param value the <CODE>int</CODE> to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeInt(int value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.writeInt(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write int to underlying byte message, " + "exception occurred:: " + value, e);
        }
    }

    /**
     * Writes a <CODE>long</CODE> to the bytes message stream as eight bytes,
     * high byte first.
     *
     * @param value the <CODE>long</CODE> to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeLong(long value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.writeLong(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write long to underlying byte message, " + "exception occurred:: " + value, e);
        }
    }

    /**
     * Converts the <CODE>float</CODE> argument to an <code>int</code> using the
     * <code>floatToIntBits</code> method in class <code>Float</code>,
     * and then writes that <code>int</code> value to the bytes message stream as a
     * 4-byte quantity, high byte first.
     *
     * @param value the <CODE>float</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeFloat(float value) throws MessageNotWriteableException, PelvibexException
    {
        // Floats are stored as their raw int bits. Float.floatToIntBits collapses every NaN to one
        // canonical bit pattern.
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * Converts the <CODE>double</CODE> argument to an <code>long</code> using the
     * <code>doubleToLongBits</code> method in class <code>Double</code>,
     * and then writes that <code>long</code> value to the bytes message stream as an
     * 8-byte quantity, high byte first.
     *
     * @param value the <CODE>double</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeDouble(double value) throws MessageNotWriteableException, PelvibexException
    {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Writes a string to the bytes message stream using UTF-8 encoding in a
     * machine-independent manner.
     *
     * @param value the <CODE>String</CODE> value to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */

    public void writeUTF(String value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        try
        {
            // A null value throws NullPointerException here. Only IOException is caught below, so
            // it is not wrapped.
            int strlen = value.length();
            int utflen = 0;
            char[] charr = new char[strlen];
            int c, count = 0;

            value.getChars(0, strlen, charr, 0);

            for (int i = 0; i < strlen; i++)
            {
                c = charr[i];
                if ((c >= 0x0001) && (c <= 0x007F))
                {
                    utflen++;
                }
                else if (c > 0x07FF)
                {
                    utflen += 3;
                }
                else
                {
                    utflen += 2;
                }
            }

            //If large UTF is not supported and utf length exceeds 65535 then exception
            if ((!m_blargeUTFSupported) && (utflen > 65535))
            {
                throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write UTF String to underlying byte message " +
                        "because the length of string:: " + utflen + "  is greater than short value:: " + 65535 + " for string:: " + value + "Please set " +
                        "LARGE_UTF_IN_MSG_SUPPORTED" + "=TRUE" + " in server.cfg and restart the server.");
            }

            // The buffer is sized from the first pass, so the second pass must classify every
            // character exactly the same way. If it did not, count would run past utflen or stop
            // short of it.
            byte[] buffer = new byte[utflen];

            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }


            // The prefix width must match what readUTF expects. readUTF reads the 4-byte form only
            // when m_blargeUTFSupported is set and version is above 3466 or is -1. In every other
            // case it reads a 2-byte length.
            if (m_blargeUTFSupported && ((version > 3466) || (version == -1)))
            {
                writeStream.writeInt(utflen);
            }
            else
            {
                writeStream.writeShort(utflen);
            }

            for (int i = 0; i < strlen; i++)
            {
                c = charr[i];
                if ((c >= 0x0001) && (c <= 0x007F))
                {
                    buffer[count++] = (byte) c;
                }
                else if (c > 0x07FF)
                {
                    // For example, U+20AC is written as E2 82 AC: 0xE0|0x2, 0x80|0x02, 0x80|0x2C.
                    buffer[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                    buffer[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                    buffer[count++] = (byte) (0x80 | (c & 0x3F));
                }
                else
                {
                    // This branch also covers U+0000, which is written as C0 80 so the encoded
                    // string never contains a zero byte.
                    buffer[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                    buffer[count++] = (byte) (0x80 | (c & 0x3F));
                }
            }
            // The encoded bytes follow the length prefix in the same stream. writeBytes repeats
            // the writeable check, which passes here.
            writeBytes(buffer);

        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write UTF String to underlying byte message, " + "exception occurred:: " + value, e);
        }
    }


    /**
     * Writes a byte array to the bytes message stream.
     *
     * @param value the byte array to be written.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */
    public void writeBytes(byte[] value) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        if (value == null)
            throw new NullPointerException("invalid arguement. Can't write null");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }

            writeStream.write(value);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write byte[] to underlying byte message, " + "exception occurred:: " + value, e);
        }

    }

    /**
     * Writes a portion of a byte array to the bytes message stream.
     *
     * @param value  the byte array value to be written.
     * @param offset the initial offset within the byte array.
     * @param length the number of bytes to use.
     * @throws JMSException
     * @throws MessageNotWriteableException if message in read-only mode.
     */
    public void writeBytes(byte[] value, int offset, int length) throws MessageNotWriteableException, PelvibexException
    {
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        if (value == null)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Error::Either Byte Array to be written Or the length of it is passed as null");

        try
        {
            if (writeStream == null)
            {
                writeStream = RecyclableBufferedObjectOutputStream.getObject();
                writeStream.reset();
            }
            writeStream.write(value, offset, length);
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write byte[] of specified length, to underlying byte " +
                    "message, exception occurred:: " + value, e);
        }
    }

    /**
     * The null check comes before the mode check, so null is reported even on a read-only message.
     */
    public void writeObject(Object value) throws JMSException
    {
        if (value == null)
            throw new NullPointerException("Can't write null object into message");

        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");

        // Codes -1 and 11 are refused. Every other code must appear in the switch, or
        // IllegalArgumentException escapes, since only JMSException is wrapped.
        byte type = _checkObjectType(value);

        //-1 is an unknown type, 11 a non-primitive object
        if (type == -1 || type == BasicClassTypes.AnySerializableIndex)
            throw new MessageFormatException("Invalid Object. Only Objectified primitive object types (Integer, Double, Long ....) are allowed");

        try
        {
            switch (type)
            {
                case BasicClassTypes.BoolIndex:
                    writeBoolean(((Boolean) value).booleanValue());
                    break;
                case BasicClassTypes.ByteIndex:
                    writeByte(((Byte) value).byteValue());
                    break;
                case BasicClassTypes.CharIndex:
                    writeChar(((Character) value).charValue());
                    break;
                case BasicClassTypes.ShortIndex:
                    writeShort(((Short) value).shortValue());
                    break;
                case BasicClassTypes.IntIndex:
                    writeInt(((Integer) value).intValue());
                    break;
                case BasicClassTypes.LongIndex:
                    writeLong(((Long) value).longValue());
                    break;
                case BasicClassTypes.FloatIndex:
                    writeFloat(((Float) value).floatValue());
                    break;
                case BasicClassTypes.DoubleIndex:
                    writeDouble(((Double) value).doubleValue());
                    break;
                case BasicClassTypes.ByteArrayIndex:
                    writeBytes((byte[]) value);
                    break;
                case BasicClassTypes.StringIndex:
                    writeUTF((String) value);
                    break;
                default:
                    throw new IllegalArgumentException("The given argument is invalid, it soesn't matches any of the" +
                            "default object types supported, its of type-->" + value.getClass().getName());
            }
        }
        catch (JMSException e)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write Object to underlying stream, " +
                    "exception occurred:: " + value, e);
        }
    }


    /**
     * Turns received data into readStream once. It returns early when nothing was received or the
     * body is already built, so repeated reads keep their position.
     */
    void populateData() throws PelvibexException
    {
        if (data == null || isMessageCreated) return;

        if (readStream == null)
            readStream = RecyclableBufferedObjectInputStream.getObject();
        else
            readStream.reset();

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try
        {
            readStream.fillTheStream(dis, data.length);
            // Decompression runs after the raw bytes are loaded and before any read or decrypt
            // sees them.
            if (isCompressionDone)
                decompressBody();

            // Set only after success, so a failed build is retried on the next access.
            isMessageCreated = true;
        }
        catch (IOException ex)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read message from stream, exception occurred.", ex);
        }
    }

    /**
     * Puts the message body in read-only mode and repositions the stream of bytes to the beginning.
     */
    public void reset() throws PelvibexException
    {
        // Switching from write to read mode moves the written bytes into readStream. If nothing
        // was written, readStream is left empty and reads hit end of data at once.
        if (writeable)
        {
            writeable = false;
            if (readStream == null) readStream = RecyclableBufferedObjectInputStream.getObject();
            else readStream.reset();

            try
            {
                if ((writeStream != null) && (writeStream.getLength() > 0))
                {
                    writeStream.transferTo(readStream);
                }
            }
            catch (IOException e)
            {
                throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to reset the underlying byte message to readOnly, exception occurred", e);
            }
        }
        else
        {
            // Already in read mode, so this only rewinds to the start of the body.
            if (readStream != null)
                readStream.reset();
        }
    }

    /**
     * Wire order after the header: the compression flag and, if compressed, the ratio (only when
     * version > 4001), then a 4-byte body length and the body bytes. fromStream reads the fields
     * back in this same order.
     */
    public synchronized void toStream(DataOutput dos, int version) throws PelvibexException
    {
        try
        {
            super.toStream(dos, version);
            // Encryption runs before compression, so a compressed body is compressed cipher text.
            // On read, decrypt calls populateData first, and that decompresses before decrypting,
            // which mirrors this order.
            if (isMessageCreated) // bytes msg was created and body accessed
            {
                if (propertyExists("JMSX_IsMessageEncrypted"))
                {
                    // When the property is true, the body in writeStream is replaced by its
                    // encryption with m_strAlgo and m_strKey. A backup of the plain bytes is kept.
                    boolean isEncrypted = getBooleanProperty("JMSX_IsMessageEncrypted");
                    if (isEncrypted)
                        encryptBody();
                    else
                        setBooleanProperty("JMSX_IsMessageEncrypted", true);
                }

                if(propertyExists("JMSX_IsMessageCompressed"))
                    compressBody();

                // size stays 0 when there is neither a writeStream nor data, so a zero body length
                // is still written.
                int size = 0;

                // The version > 4001 gate must stay identical to the one in fromStream, or the
                // flag and ratio would be read as body length.
                if(version > 4001)
                {
                    dos.writeBoolean(this.isCompressionDone);
                    if(isCompressionDone)
                        dos.writeFloat(this.getCompressionRatio());
                }
                if (writeStream != null)
                {
                    size = writeStream.getLength();
                    dos.writeInt(size);
                    writeStream.copyTo(dos);
                }
                else if (data != null)
                {
                    dos.writeInt(size = data.length);
                    dos.write(data);
                }
                else dos.writeInt(size);
            }
            else // bytes msg created but body not accessed
            {
                // The body was never parsed, so data still holds the bytes exactly as received,
                // including any compression. They are forwarded unchanged, and isCompressionDone
                // tells the receiver how to treat them.
                if(version > 4001)
                {
                    dos.writeBoolean(this.isCompressionDone);
                    if(isCompressionDone)
                        dos.writeFloat(this.getCompressionRatio());
                }
                if (data != null)
                {
                    dos.writeInt(data.length);
                    dos.write(data);
                }
            }
        }
        catch (JMSException jex)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write the byte message to output stream, exception occurred", jex);
        }
        catch (IOException io)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write the byte message to output stream, exception occurred", io);
        }
    }

    /**
     * A body length of -1 marks "no writeStream", and fromCSPStream skips the body when it sees
     * it. An empty writeStream writes 0 instead.
     */
    public void toCSPStream(DataOutput dos) throws PelvibexException
    {
        try
        {
            super.toCSPStream(dos);
            if (writeStream != null)
            {
                dos.writeInt(writeStream.getLength());
                writeStream.copyTo(dos);
            }
            else
            {
                //Writing -1, in case when no message body is present
                dos.writeInt(-1);
            }
        }
        catch (IOException io)
        {
            throw new PelvibexException("MESSAGE_WRITE_ERROR", "Failed to write the byte message to output stream, exception occurred", io);
        }
    }

    /**
     * Cache layout: the header, a 4-byte body length, the body, then a boolean rolled-back flag.
     * The body is loaded straight into readStream, not into data.
     */
    public Object fromCacheStream(DataInput dis) throws PelvibexException
    {
        try
        {
            super.fromCacheStream(dis);
            int totalLength = dis.readInt();

            if (readStream == null)
                readStream = RecyclableBufferedObjectInputStream.getObject();
            else
                readStream.reset();

            readStream.fillTheStream(dis, totalLength);

            //The rolled-back flag follows the body and sets the redelivered state
            boolean isRolledBack = dis.readBoolean();
            this.setJMSRedelivered(isRolledBack);
            return this;
        }
        catch (IOException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read GMS Data from underlying cache stream, exception occurred.", e);
        }
        catch (JMSException e)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read GMS Data from underlying cache stream, exception occurred.", e);
        }
    }

    public void fromStream(DataInput dis, int version) throws PelvibexException
    {
        try
        {
            super.fromStream(dis, version);

            // Older peers send no compression flag, so compression is inferred from the
            // JMSX_IsMessageCompressed property instead.
            if(version > 4001)
            {
                this.isCompressionDone = dis.readBoolean();
                if(isCompressionDone)
                    this.setCompressionRatio(dis.readFloat());
            }
            else
                this.isCompressionDone = propertyExists("JMSX_IsMessageCompressed");
                
            int totalLength = dis.readInt();
            // The body is kept as raw bytes and is only parsed by populateData on first access.
            // isMessageCreated is cleared so that access rebuilds readStream.
            data = readBody(dis, totalLength);
            isMessageCreated = false;
        }
        catch (IOException ex)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read message from stream, exception occurred.", ex);
        }

    }

    /**
     * The received body goes into writeStream, so the message stays in write form until reset()
     * moves it to readStream.
     */
    public void fromCSPStream(DataInput stream) throws PelvibexException
    {
        try
        {
            super.fromCSPStream(stream);

            int totalLength = stream.readInt();
            if (totalLength != -1)
            {
                RecyclableBufferedObjectInputStream tis = RecyclableBufferedObjectInputStream.getObject();
                tis.fillTheStream(stream, totalLength);
                if (writeStream == null)
                {
                    writeStream = RecyclableBufferedObjectOutputStream.getObject();
                    writeStream.reset();
                }
                tis.cloneTo(writeStream);
            }
        }
        catch (IOException ex)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read message from stream, exception occurred.", ex);
        }
        catch (CloneNotSupportedException ex)
        {
            throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read message from stream, exception occurred.", ex);
        }
    }

    /**
     * readStream is dropped, and writeStream is kept but emptied for reuse.
     */
    public void clearBody() throws PelvibexException
    {
        readStream = null;
        setReadOnly();
        totalBufferSize = 0; // recalculate all length in case of Streams
        if (writeStream != null)
            writeStream.reset();

        super.clearBody();
        // Set after super.clearBody so it is the final value: the message is writable again.
        writeable = true;
    }


    /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */

    public Object clone() throws CloneNotSupportedException
    {
        return new PelvibexBytesMessage(this);
    }

    /**
     * Copies the body of target into this message in 1 KB chunks until readBytes returns -1.
     * target is reset first, so the copy starts at the beginning and target ends in read mode.
     */
    public void fillInMessageBody(Message target) throws PelvibexException
    {
        try
        {
            BytesMessage message = (BytesMessage) target;

            // The reset puts target into read mode.
            message.reset();

            int countBytesRead = 0;
            while (countBytesRead != -1)
            {
                byte[] buffer = new byte[1024];
                countBytesRead = message.readBytes(buffer);
                // Only the bytes actually read are written, so a short last chunk adds no padding.
                if (countBytesRead > 0)
                {
                    writeBytes(buffer, 0, countBytesRead);
                }
            }
        }
        catch (JMSException ex)
        {
            throw new PelvibexException("MESSAGE_CONVERSION_FAILURE", "Failed to construct body of Pelvibex BytesMessage");
        }
        catch (ClassCastException ex)
        {
        }

    }

    /**
     * Calls populateData first so a compressed body is decompressed before decryption. The key and
     * algorithm are stored even when the body is empty.
     */
    public void decrypt(String algorithm, String key) throws PelvibexException
    {
        populateData();

        if (!propertyExists("JMSX_IsMessageEncrypted"))
            throw new PelvibexException("MESSAGE_NOT_ENCRYPTED");

        // A repeated call is tolerated only for a rolled-back message. Otherwise a second
        // decryption of plain text is refused.
        if (this.decryptionDone)
        {
            if (isRolledBack)
                return;
            else
                throw new PelvibexException("DECRYPTION_ALREADY_DONE");
        }

        this.m_strKey = key;
        this.m_strAlgo = algorithm;

        // An empty body has nothing to decrypt but is still marked done, so the read methods stop
        // refusing.
        if (readStream == null || readStream.getLength() == 0)
        {
            decryptionDone = true;
            return;
        }

        try
        {
            IEncryptor decryptor = new EncryptorImpl();
            byte[] cipherData = new byte[readStream.getLength()];
            // The cipher text is read out in full, and readStream is then replaced by a fresh
            // pooled stream holding the plain text.
            readStream.readFully(cipherData);
            readStream = null;
            readStream = RecyclableBufferedObjectInputStream.getObject();

            byte[] data = decryptor.decrypt(cipherData, algorithm, key);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            readStream.fillTheStream(dis, data.length);

            decryptionDone = true;
        }
        catch (IOException e)
        {
            throw new PelvibexException("UNABLE_TO_DECRYPT", e);
        }
    }

    /**
     * Puts back the uncompressed body saved by compressBody.
     */
    public void resetCompressionStatus()
    {
        if (writeStream == null || compressionBackup == null)
            return;

        writeStream.clear();
        compressionBackup.copyToStream(writeStream);
    }

    public void resetEncryptionStatus()
    {
        super.resetEncryptionStatus();

        if (writeStream == null)
            return;

        // The cipher text is dropped, and the plain body saved by encryptBody is copied back if
        // there is one.
        writeStream.reset();

        try
        {
            if (encryptionBackup != null)
                encryptionBackup.copyTo(writeStream);
        }
        catch (IOException e)
        {
            //This is not possible
        }
    }

    //////////////////////////////
    //Helper methods
    /////////////////////////////

    protected int calculateSize()
    {
        // Written bytes take priority. An empty writeStream falls back to readStream, and a
        // message with no writeStream counts the raw received data.
        int result = 0;
        if (writeStream != null)
        {
            int writeStreamLength = writeStream.getLength();
            if (writeStreamLength != 0)
                result += writeStreamLength;
            else if (readStream != null)
                result += readStream.getLength();
        }
        else if (data != null)
        {
            result = data.length;
        }
        return result;
    }

    int _getArrivedMessageType()
    {
        return PelvibexMessageConstants.BytesMessage;
    }

    /**
     * Does the encryption of the body in the message. It will first copy the writeStream
     * into a backup stream. Then it will copy the data into Byte Array. Then it will
     * encrypt the byte array using the right algorithm and then it will write back
     * the same to the writeStream replacing the previous data that it had.
     */

    private void encryptBody() throws PelvibexException
    {
        // encryptionBackup keeps the plain body so resetEncryptionStatus can put it back after the
        // cipher text was sent.
        if (encryptionBackup == null)
            encryptionBackup = RecyclableBufferedObjectOutputStream.getObject();
        try
        {
            if (writeStream == null || writeStream.getLength() == 0)
                return;

            encryptionBackup.reset();
            writeStream.copyTo(encryptionBackup);

            IEncryptor encryptor = new EncryptorImpl();
            byte[] cipherData = new byte[writeStream.getLength()];
            writeStream.fillByteArray(cipherData);

            // writeStream is emptied and refilled with the cipher text. It now holds only
            // encrypted bytes until resetEncryptionStatus runs.
            writeStream.reset();
            if (writeStream == null)
                writeStream = RecyclableBufferedObjectOutputStream.getObject();

            byte[] encryptedData = encryptor.encrypt(cipherData, m_strAlgo, m_strKey);
            writeStream.write(encryptedData);
        }
        catch (IOException e)
        {
            throw new PelvibexException("UNABLE_TO_ENCRYPT", e);
        }
    }

    /**
     * Same pattern as encryptBody. The uncompressed body is kept in compressionBackup for
     * resetCompressionStatus, and writeStream is replaced by the compressed bytes.
     */
    private void compressBody() throws PelvibexException
    {
        if (compressionBackup == null)
        {
            compressionBackup = RecyclableBufferedObjectOutputStream.getObject();
            compressionBackup.reset();
        }
        try
        {
            if (writeStream == null || writeStream.getLength() == 0)
                return;

            compressionBackup.clear();
            writeStream.copyToStream(compressionBackup);

            byte[] uncompressedData = new byte[writeStream.getLength()];
            writeStream.fillByteArray(uncompressedData);

            writeStream.clear();
            createCompressionManager();
            compressor.setCompressionLevel(getCompressionLevel());
            compressor.setCompressionStrategy(getCompressionStrategy());
            byte[] compressedData = compressor.compress(uncompressedData);
            
            writeStream.write(compressedData);
            this.setCompressionRatio(compressor.getCompressionRatio());
            // toStream writes this flag and the ratio so the receiver knows to decompress.
            this.isCompressionDone = true;
        }
        catch (IOException e)
        {
            throw new PelvibexException("UNABLE_TO_COMPRESS", e);
        }
    }

    /**
     * Called only from populateData once readStream holds the received bytes.
     */
    private void decompressBody() throws PelvibexException
    {
        try
        {
            if (readStream.getLength() == 0)
                return;
            
            byte[] compressedData = new byte[readStream.getLength()];
            readStream.readFully(compressedData);
            readStream = null;
            readStream = RecyclableBufferedObjectInputStream.getObject();

            createCompressionManager();
            byte[] uncompressedData = compressor.decompress(compressedData);
            this.setCompressionRatio(compressor.getCompressionRatio());
            
            ByteArrayInputStream bais = new ByteArrayInputStream(uncompressedData);
            DataInputStream dis = new DataInputStream(bais);

            readStream.fillTheStream(dis, uncompressedData.length);

            // Cleared so the body in readStream is treated as plain from now on.
            isCompressionDone = false;
        }
        catch (IOException e)
        {
            throw new PelvibexException("UNABLE_TO_DECOMPRESS", e);
        }
    }

    /**
     * Reads the body in chunks of at most 8192 bytes. Memory grows only as bytes actually arrive,
     * rather than being allocated up front from the declared length. For example, length 20000
     * reads 8192, 8192 and then 3616. Length 0 returns an empty array, and a negative length is
     * rejected.
     */
    private static byte[] readBody(DataInput dis, int length) throws IOException
    {
        if (length < 0)
            throw new IOException("Invalid message body length: " + length);
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Reads a string written by writeUTF when large UTF is on: a 4-byte length, then that many
     * bytes of modified UTF-8. This lifts the 65535-byte limit of the 2-byte length form.
     */
    private String readLargeUTF() throws IOException, MessageFormatException
    {
        int utflen = readStream.readInt();
        // The length is checked against the whole body length, not the bytes left. A length that
        // passes here can still be too long, and readUTFFully catches that case below.
        if (utflen < 0 || utflen > readStream.getLength())
        {
            //move back the stream
            readStream.skipBack(4);
            // The stream was moved back over the 4 length bytes first, so a failed call leaves the
            // read position where it was.
            throw new MessageFormatException("Invalid UTF String");
        }
        StringBuffer str = new StringBuffer(utflen);
        byte[] bytearr = new byte[utflen];
        int c, char2, char3;
        int count = 0;

        //readUTFFully ensures that enough data gets read for the string
        //before the byte array is converted
        if (readStream.readUTFFully(bytearr, 0, utflen) == -1)
        {
            //move back the stream
            readStream.skipBack(4);
            throw new MessageFormatException("Invalid UTF String");
        }

        // Each step reads one encoded character, and its top nibble gives the byte count. Nibbles
        // 0-7 take one byte, 12-13 take two and 14 takes three. Nibbles 8-11 and 15 cannot start a
        // character and are rejected.
        while (count < utflen)
        {
            c = bytearr[count] & 0xff;
            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str.append((char) c);
                    break;
                // Two-byte form 110xxxxx 10xxxxxx. For example, C3 A9 decodes to ((0x03 << 6) |
                // 0x29) = 0xE9. Because writeUTF encodes U+0000 as C0 80, this case also returns
                // it as char 0.
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    // char2 holds a sign-extended byte. The 0xC0 and 0x3F masks drop the extra
                    // high bits, so the checks and the decoded value are still correct.
                    char2 = bytearr[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;
                // Three-byte form 1110xxxx 10xxxxxx 10xxxxxx. For example, E2 82 AC decodes to
                // (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                case 14:
                    /* 1110 xxxx	 10xx xxxx   10xx xxxx */
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = bytearr[count - 2];
                    char3 = bytearr[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        // The number of chars produced may be less than utflen
        return new String(str);
    }

}
