/*
 * Implements a JMS stream message whose body is a sequence of typed fields, each stored as a
 * one-byte type code, a four-byte length and the value bytes. While the message is writable, the
 * writers append fields to a pooled output stream; reset then moves those bytes into a pooled
 * input stream and makes the message read-only. After that, the readers consume fields in order,
 * converting between types and rewinding a rejected field so it can be read again another way. A
 * received body arrives as a raw byte array through fromStream and is turned into the input
 * stream, and decompressed if flagged, only when populateData runs, which every reader calls
 * first. On send, toStream optionally encrypts and then compresses the output stream before
 * writing a compression flag, the body length and the body.
 */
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
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * Holds three pooled output streams: writeStream for the body being built, plus encryptionBackup
 * and compressionBackup, which keep copies of the body taken before encrypt and compress so
 * resetEncryptionStatus and resetCompressionStatus can restore it. The writeable flag decides
 * which side is live: every reader requires it false and every writer requires it true.
 */
public class PelvibexStreamMessage extends PelvibexMessage implements StreamMessage,Cloneable,ServicesErrorCodes{


    /**
     * ***********************************************************
     * this stream sets in and reads out the values.
     * *********************************************************
     */
    private RecyclableBufferedObjectInputStream readStream = null;

    /**
     * this stream is used for writing values to data member
     */
    private RecyclableBufferedObjectOutputStream writeStream =	null;

    /**
     * Copy of the plain body taken by encrypt just before writeStream is replaced with ciphertext;
     * resetEncryptionStatus copies it back.
     */
    private RecyclableBufferedObjectOutputStream encryptionBackup =	null;

    /**
     * Copy of the body taken by compress before writeStream is replaced with compressed bytes;
     * resetCompressionStatus copies it back.
     */
    private RecyclableBufferedObjectOutputStream compressionBackup =	null;

    /**
     * this is kind of a scratchpad buffer
     */
    private byte [] scratchBuffer = null ;

    /**
     * The whole byte-array field that readBytes is handing out in chunks. While it is non-null,
     * every typed reader except readObject refuses to run, until readBytes has returned -1 and
     * cleared it.
     */
    private byte [] pendingBytes = null;
    /**
     * Index in pendingBytes of the next byte readBytes will copy out; once it equals
     * pendingBytes.length, the next readBytes call returns -1 and ends the field.
     */
    private int pendingOffset = 0;

    /** the constructor
    */
    public PelvibexStreamMessage(boolean isPoolable) 	{
        super(PelvibexMessageConstants.StreamMessage,isPoolable);
        this.scratchBuffer = null;
        this.pendingBytes = null;
        this.pendingOffset = 0;
        // A new message starts writable with no input stream; readStream is created only later, by
        // reset, populateData, fromCacheStream or decrypt.
        this.writeable=true;
        this.readStream = null;
        // All three output streams are taken from the pool up front, so encrypt and compress
        // always find a backup stream to copy into.
        this.writeStream = RecyclableBufferedObjectOutputStream.getObject();
        this.encryptionBackup = RecyclableBufferedObjectOutputStream.getObject();
        this.compressionBackup = RecyclableBufferedObjectOutputStream.getObject();
        strJMSType = "StreamMessage";
    }

    /**
     * Copy constructor used by clone. The copy gets the superclass state and the encoding
     * settings, but always starts writable with no pending byte-array read, and its body is copied
     * into a fresh writeStream.
     */
    PelvibexStreamMessage (PelvibexStreamMessage orig)
        throws CloneNotSupportedException 	{
        super(orig);
        this.scratchBuffer = null;
        this.pendingBytes = null;
        this.pendingOffset = 0;
        this.writeable=true;
        this.readStream = null;
        this.writeStream =
                RecyclableBufferedObjectOutputStream.getObject();
        this.encryptionBackup = RecyclableBufferedObjectOutputStream.getObject();
        this.compressionBackup = RecyclableBufferedObjectOutputStream.getObject();
        // Encoding settings are copied so strings in the cloned body decode with the same charset
        // they were encoded with.
        this.m_bIsEncodingSimilar = orig.m_bIsEncodingSimilar;
        this.m_strEncodingFormat = orig.m_strEncodingFormat;
        this.m_blargeUTFSupported = orig.m_blargeUTFSupported;

        try{
            // The body comes from writeStream while the source is writable and from readStream
            // once it is read-only, so a clone of a received or reset message is a writable
            // message holding the source's stream bytes. A source with neither stream set gives an
            // empty body.
            if((orig).writeable && (orig).writeStream != null)
                orig.writeStream.cloneTo(this.writeStream);
            else if(orig.readStream != null) orig.readStream.cloneTo(this.writeStream);
        }
        catch(IOException e){
            // An IOException from either copy is reported as CloneNotSupportedException, the only
            // checked exception the clone path declares.
            throw new CloneNotSupportedException("Unable to clone Stream message");
        }
    }

    /** @return size of the message
     */
    @Override
    public int getSize() {
        // totalBufferSize caches the result: zero or less means not yet computed, and
        // resetFactoryObject sets it back to zero. Example: with a superclass size of 120 and a
        // 40-byte body, the cached value is 160 plus OVERHEAD, and it stays that value until the
        // cache is cleared.
        if(totalBufferSize<=0){
            int headerSize=OVERHEAD;
            this.totalBufferSize= super.calculateSize()+calculateSize()+headerSize;
        }
        return this.totalBufferSize;
    }

    /** @return OutputStream of the message traversed size wise
     */
    public RecyclableBufferedObjectOutputStream getOutStream() throws PelvibexException {
        try{
            // readStream must be set by this point: populateData does that for a received body,
            // and reset does it for a locally built one.
            populateData();
        }
        catch(PelvibexException e){
            throw e;
        }
        try{
            // Reads readStream's bytes into a single array sized by getLength, then writes them
            // into a newly fetched pooled output stream, so the returned stream is a separate
            // object from writeStream.
            byte [] arr = new byte [readStream.getLength()];
            readStream.readFully(arr);
            RecyclableBufferedObjectOutputStream ros =RecyclableBufferedObjectOutputStream.getObject();
            ros.write(arr);
            return ros;
        }
        catch(IOException e){
            // Any IOException from the copy becomes a PelvibexException with a fixed text; the
            // cause is not attached.
            throw new PelvibexException("Can't convert input stream to output stream");
        }
    }

    /**
     * This returns the actual message size of this message
     */
    @Override
    public int getActualMessageSize() throws PelvibexException {
        // Unlike getSize, this neither reads nor updates the cached totalBufferSize, and it loads
        // a received body before counting.
        populateData();
        int headerSize=OVERHEAD;
        return super.calculateSize()+calculateSize()+headerSize;
    }

    /** set the output stream
     */
    public void setOutStream(RecyclableBufferedObjectOutputStream recyclableBufferedObjectOutputStream) {
        // Replaces the live output stream outright; readStream and the two backup streams keep
        // their contents.
        this.writeStream = recyclableBufferedObjectOutputStream;
    }

    /** Standard JMS Methods below **/

    /**
     * Read a Boolean from the stream message.
     *
     * @return the Boolean value read.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public boolean readBoolean() throws MessageFormatException, JMSException {
        // Every reader runs the same guards in this order: load a received body, require read-only
        // mode, refuse an encrypted body that has not been decrypted, and refuse while readBytes
        // is partway through a byte-array field.
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"MessageFormatException"));

        try{
            // Each field begins with a one-byte type code and a four-byte length, five header
            // bytes in all, which is why a rejected field is rewound with skipBack(5).
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();
            boolean val;

            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    // Boolean.valueOf yields true only for the text true in any letter case; any
                    // other text, such as yes or 1, reads as false instead of failing.
                    val = Boolean.valueOf(new String(strVal)).booleanValue();
                    break;
                case BasicClassTypes.NullObjIndex:
                    // A null field reads as false and, unlike in the numeric readers, the stream
                    // is not rewound.
                    val = false;
                    break;
                default:
                    // Only a BoolIndex field of at most one byte is accepted; anything else
                    // rewinds the five header bytes so the same field can be taken with another
                    // reader.
                    if(len > 1 || dataType != BasicClassTypes.BoolIndex) {
                        readStream.skipBack(5);
                        throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"InvalidMsgConversion"));
                    }
                    // True was stored as byte 1; any other byte value reads as false.
                    val = (readStream.readByte()==1)? true : false;
            }
            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readBoolean.toBeFilled0",e);
        }
    }

    /**
     * Read a byte value from the stream message.
     *
     * @return the next byte from the stream message as a 8-bit signed byte.
     * @throws MessageEOFException  if unexpected end of message stream has been reached.
     * @throws MessageFormatException
     *                              if this type conversion is invalid.
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public byte readByte() throws MessageFormatException, JMSException {
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexObjectMessage.MessageFormatException"));


        try{
            byte val;
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();

            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    String strValue = new String(strVal);
                    try{
                        // Byte.parseByte accepts an optional sign and decimal digits within -128
                        // to 127.
                        val = Byte.parseByte(strValue);
                    }
                    catch(NumberFormatException ne){
                        // On a parse failure, the stream rewinds over the header and all len
                        // payload bytes, leaving the field unread. Example: a String field "300"
                        // has len 3, Byte.parseByte rejects it, and skipBack(8) returns to its
                        // type code.
                        readStream.skipBack(5+len);
                        throw ne;
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    // A null field calls reset, which rewinds readStream as a whole rather than
                    // just this field and clears chunk state, before the NumberFormatException is
                    // thrown.
                    reset();
                    throw  new NumberFormatException("Can't read a null value");
                default:
                    // Besides the explicit Bool and ByteArray rejections, the len > 1 test turns
                    // away every wider type, such as a Char or Short (len 2) or an Int (len 4), so
                    // only a one-byte Byte field is read.
                    if(len > 1 || dataType == BasicClassTypes.BoolIndex || dataType == BasicClassTypes.ByteArrayIndex) {
                        readStream.skipBack(5);
                        throw new MessageFormatException("Invalid Msg Conversion");
                    }
                    val = readStream.readByte();
            }
            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readByte.toBeFilled1",e);
        }
    }

    /**
     * Read a signed 16-bit number from the stream message.
     *
     * @return a 16-bit number from the stream message.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public short readShort() throws JMSException{
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));

        try{
            short val ;
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();

            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    String strValue = new String(strVal);
                    try {
                        val = Short.parseShort(strValue);
                    }catch(NumberFormatException nfe){
                        readStream.skipBack(5+len);
                        throw nfe;
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    reset();
                    throw new NumberFormatException("Can't read a null value");
                case BasicClassTypes.ByteArrayIndex:
                case BasicClassTypes.BoolIndex:
                case BasicClassTypes.CharIndex:
                default:
                    // Byte (len 1) and Short (len 2) fields pass. A Char is rejected by type even
                    // though its length is 2, and Int, Long, Float and Double are turned away by
                    // len > 2.
                    if(len > 2  || dataType == BasicClassTypes.ByteArrayIndex || dataType == BasicClassTypes.BoolIndex || dataType == BasicClassTypes.CharIndex){
                        readStream.skipBack(5);
                        throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"Invalid Msg Conversion"));
                    }
                    // readVariableLong takes the width from len and sign-extends, so a Byte field
                    // holding -5 comes back as the short -5.
                    val = (short)readVariableLong(len);

            }
            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readShort.toBeFilled2",e);
        }


    }

    /**
     * Read a Unicode character value from the stream message.
     *
     * @return a Unicode character from the stream message.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public char readChar() throws JMSException{
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexObjectMessage.MessageFormatException"));

        try{
            char val;
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();
            // A zero length or a null type both call reset and throw NullPointerException. Because
            // of the zero-length test, an empty String field is treated like null here.
            if(len==0 || dataType == BasicClassTypes.NullObjIndex)
            {
                reset();
                throw new NullPointerException("Can't convert null to char");
            }

            // Of the types this class writes, only CharIndex gets through. Bool, ByteArray, Byte,
            // Short and String are named, and Int, Long, Float and Double fail len > 2.
            if(len > 2 || dataType == BasicClassTypes.BoolIndex || dataType == BasicClassTypes.ByteArrayIndex || dataType == BasicClassTypes.ByteIndex || dataType == BasicClassTypes.ShortIndex || dataType == BasicClassTypes.StringIndex)
            {
                readStream.skipBack(5);
                throw new MessageFormatException("Invalid Msg Conversion");
            }
            // The two-byte payload is read as a signed short and cast back, which restores the
            // original char because writeChar stored its 16 bits with writeShort.
            val = (char)readVariableLong(len);
            return val;

        }
        catch (EOFException e) {
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexObjectMessage.MessageEOFException"));
            }
        catch (IOException e) {
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readChar.toBeFilled3",e);
        }
    }

    /**
     * Read a signed 32-bit integer from the stream message.
     *
     * @return a signed 32-bit integer from the stream message.
     * @throws JMSException
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public int readInt() throws JMSException{
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageFormatException"));

        try{
            int val ;
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();
            // Byte arrays are refused before the switch because the default branch's width test
            // does not name them, and a four-byte array would otherwise pass it; the header is
            // rewound.
            if(dataType == BasicClassTypes.ByteArrayIndex)
            {
                readStream.skipBack(5);
                throw new MessageFormatException("Invalid Msg Conversion");
            }
            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    String strValue = new String(strVal);

                    try {
                        // Integer.parseInt accepts an optional sign and decimal digits; "12.5" or
                        // "3000000000" fails, and the field is rewound by 5 + len bytes.
                        val = Integer.parseInt(strValue);
                    }catch(NumberFormatException nfe){
                        readStream.skipBack(5+len);
                        throw nfe;
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    reset();
                    throw new NumberFormatException("Can't read a null value");
                case BasicClassTypes.FloatIndex:
                case BasicClassTypes.BoolIndex:
                case BasicClassTypes.CharIndex:
                default:
                    // Byte, Short and Int fields (len 1, 2 and 4) are widened through
                    // readVariableLong. Float is rejected by type even though it is also four
                    // bytes, and Long and Double fail len > 4.
                    if(len > 4 || dataType == BasicClassTypes.BoolIndex || dataType == BasicClassTypes.CharIndex || dataType == BasicClassTypes.FloatIndex){
                        readStream.skipBack(5);
                        throw new MessageFormatException("Invalid Msg Conversion");
                    }

                    val = (int)readVariableLong(len);
            }
            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"Error encountered while trying to read the message","PelvibexStreamMessage.readInt.toBeFilled4",e);
        }
    }

    /**
     * Read a signed 64-bit integer from the stream message.
     *
     * @return a signed 64-bit integer from the stream message.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public long readLong() throws JMSException{
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageFormatException"));
        try
        {
            long val ;
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();
            // Rejected up front for the same reason as in readInt: an eight-byte array would
            // otherwise pass the width test below.
            if(dataType == BasicClassTypes.ByteArrayIndex)
            {
                readStream.skipBack(5);
                throw new MessageFormatException("Invalid Msg Conversion");
            }
            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    String strValue = new String(strVal);
                    try{
                        // Long.parseLong accepts only an optional sign and decimal digits, so
                        // "12.0" fails and the field is rewound by 5 + len bytes.
                        val = Long.parseLong(strValue);
                    }catch(NumberFormatException nfe){
                        readStream.skipBack(5+len);
                        throw nfe;
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    reset();
                    throw  new NumberFormatException("Can't read a null value");
                case BasicClassTypes.CharIndex:
                case BasicClassTypes.BoolIndex:
                case BasicClassTypes.FloatIndex:
                case BasicClassTypes.DoubleIndex:
                default:
                    // Integral fields of width 1, 2, 4 or 8 are accepted. Char, Bool, Float and
                    // Double are excluded by type, so a Double's eight bytes are never
                    // reinterpreted as a long.
                    if(len > 8 || dataType == BasicClassTypes.CharIndex || dataType == BasicClassTypes.BoolIndex || dataType == BasicClassTypes.FloatIndex || dataType == BasicClassTypes.DoubleIndex){
                        readStream.skipBack(5);
                        throw new MessageFormatException("Invalid Msg Conversion");
                    }
                    val = readVariableLong(len);
            }

            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readLong.    toBeFilled5",e);
        }

    }

    /**
     * Read a <code>float</code> from the stream message.
     *
     * @return a <code>float</code> value from the stream message.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public float readFloat() throws JMSException{
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "Trying to read the contents of an encrypted messages without decrypting it.");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageFormatException"));

        try{
            float val;
            byte dataType = this.readStream.readByte();
            int len = readStream.readInt();
            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    String strValue = new String(strVal);
                    try{
                        // Float.valueOf accepts forms such as "1.5", "1e3" and "NaN", and "1e40"
                        // overflows to infinity. The NaN and infinity test turns those last two
                        // into a NumberFormatException, which the catch below treats like any
                        // parse failure, rewinding 5 + len bytes.
                        val = (Float.valueOf(strValue)).floatValue();
                        if(Float.isNaN(val) || Float.isInfinite(val)){
                            throw new NumberFormatException();
                        }
                    }catch(NumberFormatException nfe){
                        readStream.skipBack(5+len);
                        throw nfe;
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    reset();
                    // Unlike the integer readers, a null field here throws NullPointerException
                    // after reset.
                    throw new NullPointerException("Can't read a null value");
                default:
                    // Only a FloatIndex field is accepted; integer fields are refused even when
                    // their value would fit, so an Int field cannot be read as a float.
                    if((len > 4) || (dataType != BasicClassTypes.FloatIndex)){
                        readStream.skipBack(5);
                        throw new MessageFormatException("Invalid Msg Conversion");
                    }
                    val = readStream.readFloat();
            }
            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readFloat.toBeFilled6",e);
        }


    }

    /**
     * Read a <code>double</code> from the stream message.
     *
     * @return a <code>double</code> value from the stream message.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public double readDouble() throws JMSException{
        this.populateData();
        if(this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageFormatException"));

        try
        {
            double val;
            byte dataType = readStream.readByte();
            int len = readStream.readInt();
            switch(dataType){
                case BasicClassTypes.StringIndex:
                    byte[] strVal = new byte[len];
                    readStream.readBytes(strVal,0,strVal.length);
                    String strValue = new String(strVal);
                    try{
                        val = (Double.valueOf(strValue)).doubleValue();
                        if(Double.isNaN(val) || Double.isInfinite(val)){
                            throw new NumberFormatException();
                        }
                    }catch(NumberFormatException nfe){
                        readStream.skipBack(5+len);
                        throw nfe;
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    reset();
                    throw new NullPointerException("Can't read a null value");
                default:
                    // Float and Double fields are accepted; every integer type is refused by type.
                    if((len > 8) || ((dataType != BasicClassTypes.FloatIndex) && (dataType != BasicClassTypes.DoubleIndex))){
                        readStream.skipBack(5);
                        throw new MessageFormatException("Invalid Msg Conversion");
                    }
                    // The stored length picks the width. A Float field (len 4) is read as a float
                    // and widened, so 0.1f comes back as 0.10000000149011612 instead of 0.1; any
                    // other accepted length reads eight bytes.
                    if(len == 4)
                        val = readStream.readFloat();
                    else
                        val = readStream.readDouble();
            }
            return val;
        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readDouble.toBeFilled7",e);
        }

    }

    /**
     * Read in a string from the stream message.
     * It can be used to read a String encoded by writeString.
     *
     * @return a Unicode string from the stream message.
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public String readString() throws JMSException{

        this.populateData();
        // A missing readStream, as on a message never reset or received, is reported as not
        // readable, just like write mode.
        if(readStream == null || this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        if(this.pendingBytes != null)
            throw new MessageFormatException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageFormatException"));
        try{
            byte dataType = readStream.readByte();
            // Each scalar type is formatted by reading its own fixed-width payload, so the stored
            // len is used only for strings.
            int len = readStream.readInt();
            String s = null;
            switch(dataType){
                case BasicClassTypes.BoolIndex:
                    byte temp = readStream.readByte();
                    // A Bool field formats as true for byte 1 and as false for anything else.
                    s = (temp==1)? "true":"false";
                    break;
                case BasicClassTypes.ByteIndex:
                    s = new Byte(readStream.readByte()).toString();
                    break;
                case BasicClassTypes.ShortIndex:
                    s = new Short(readStream.readShort()).toString();
                    break;
                case BasicClassTypes.CharIndex:
                    char[] chArr = new char[1];
                    // A Char field holds one UTF-16 unit, so the result is a one-character string.
                    chArr[0] = (char)readStream.readShort();
                    s = new String(chArr);
                    break;
                case BasicClassTypes.IntIndex:
                    s = String.valueOf(readStream.readInt());
                    break;
                case BasicClassTypes.LongIndex:
                    s = String.valueOf(readStream.readLong());
                    break;
                case BasicClassTypes.FloatIndex:
                    s = String.valueOf(readStream.readFloat());
                    break;
                case BasicClassTypes.DoubleIndex:
                    s = new Double(readStream.readDouble()).toString();
                    break;
                case BasicClassTypes.StringIndex:
                    // An empty string field needs no decoding. Other strings are decoded with
                    // m_strEncodingFormat, the charset writeString also encodes with, so len
                    // counts bytes, not characters.
                    if(len == 0) s = "";
                    else{
                        byte[] strVal = new byte[len];
                        readStream.readBytes(strVal,0,strVal.length);
                        try
                        {
                            s = new String(strVal, m_strEncodingFormat);
                        } catch(UnsupportedEncodingException use)
                        {
                                //fallback to default encoding
                                System.err.println("Warn :: Unable to create String with encoding " + m_strEncodingFormat + " :: " + use.getMessage());
                                // If that charset name is unknown to the platform, a warning goes
                                // to standard error and the platform default charset is used
                                // instead.
                                s = new String(strVal);
                        }
                    }
                    break;
                case BasicClassTypes.ByteArrayIndex:
                    // Byte arrays cannot become strings. Only the five header bytes are rewound,
                    // so the field can still be taken with readBytes or readObject.
                    this.readStream.skipBack(5);
                    throw new MessageFormatException("Invalid conversion attempted. Can't convert bytes to String");
                case BasicClassTypes.NullObjIndex:
                    // A null field reads as a Java null with no error.
                    s = null;
                    break;
                default:
                    // An unrecognised type code throws without rewinding, so its five header bytes
                    // stay consumed.
                    throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_CONVERSION");
            }
            return s;

        }
        catch(EOFException e){
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readString.toBeFilled8",e);
        }
    }

    /**
     * Read a byte array field from the stream message into the
     * specified byte[] object (the read buffer).
     * <P/>
     * <P>To read the field value, readBytes should be successively
     * called until it returns a value less than the length of the
     * read buffer.
     * <P/>
     * <P>The value of the bytes in the buffer following the last byte
     * read are undefined.
     * <P/>
     * <P>If readBytes returns a value equal to the length of the buffer,
     * a subsequent readBytes call must be made. If there are no more
     * bytes to be read this call will return -1.
     * <P/>
     * <P>To read a byte field value into a new byte[] object, the
     * readObject method should be used.
     *
     * @param value the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or -1 if
     *         there is no more data because the end of the byte field has been
     *         reached.
     * @throws JMSException
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public int readBytes(byte[] value) throws JMSException{

        // The argument is checked before populateData and before the mode check, so a null buffer
        // fails even on a message that is not readable.
        if (value == null)
            throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexStreamMessage.readBytes.toBeFilled10");

        this.populateData();

        if(this.writeable)throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));

        if(readStream == null)
            throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_CONVERSION");
        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");
        // The -1 that ends a field comes on the call after its last chunk, and clearing
        // pendingBytes here is what lets the other readers run again. Example: a 10-byte field
        // read with a 4-byte buffer returns 4, 4, 2 and then -1, while an 8-byte field returns 4,
        // 4 and then -1.
        if(this.pendingBytes != null && this.pendingOffset == this.pendingBytes.length){
            this.pendingBytes= null;
            return -1;
        }

        if(this.pendingBytes == null){
            try{
                int len;
                byte dataType = this.readStream.readByte();
                // A null field consumes its type code and zero length and returns -1 straight
                // away, leaving no pending state.
                if (dataType == BasicClassTypes.NullObjIndex){	// null value
                    len= readStream.readInt();          // length of 0 byte
                    return -1;
                }

                if(dataType != BasicClassTypes.ByteArrayIndex){
                    // Only the type code has been read at this point, so the rewind is one byte
                    // rather than the usual five.
                    readStream.skipBack(1);
                    throw new MessageFormatException("Invalid Msg Conversion");
                }
                len = readStream.readInt();
                // The whole field is read out in one go, so later chunks need no stream reads. An
                // empty field gives a zero-length array, for which this call returns 0 and the
                // next returns -1.
                this.pendingBytes = new byte[len];
                readStream.readBytes(this.pendingBytes,0,len);
                this.pendingOffset = 0;
            }
            catch(EOFException e){
                throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
            }
            catch(IOException e){
                throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readBytes.toBeFilled11",e);
            }

        }

        int lenToBeRead = this.pendingBytes.length - this.pendingOffset;
        // Copies the smaller of what is left and the caller's buffer length, always starting at
        // index 0 of the buffer.
        if(lenToBeRead > value.length ) lenToBeRead = value.length;

        System.arraycopy(this.pendingBytes,this.pendingOffset,value,0,lenToBeRead);
        this.pendingOffset += lenToBeRead;

        return lenToBeRead;
    }


    /**
     * Read a Java object from the stream message.
     *
     * @return a Java object from the stream message, in objectified
     *         format (ie. if it set as an int, then a Integer is returned).
     * @throws MessageEOFException  if unexpected end of message stream
     * @throws MessageFormatException
     *                              if this type conversion is invalid.
     * @throws MessageNotReadableException
     *                              if message in write-only mode.
     */

    public Object readObject() throws JMSException{

        this.populateData();

        if(readStream == null || this.writeable)
            throw new MessageNotReadableException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageNotReadableException"));

        if (propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new  PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_DECRYPTED");

        try{
            Object val;
            byte dataType = readStream.readByte();
            int len = readStream.readInt();
            // Each known type comes back boxed. Scalar payloads are read by their own width, so
            // len matters only for byte arrays and strings.
            switch(dataType){
                case BasicClassTypes.BoolIndex:
                    byte temp = readStream.readByte();
                    val = (temp==1)? Boolean.TRUE:Boolean.FALSE;
                    break;
                case BasicClassTypes.ByteIndex:
                    val = new Byte(readStream.readByte());
                    break;
                case BasicClassTypes.ShortIndex:
                    val = new Short(readStream.readShort());
                    break;
                case BasicClassTypes.CharIndex:
                    val = new Character( (char)readStream.readShort());
                    break;
                case BasicClassTypes.IntIndex:
                    val = new Integer(readStream.readInt());
                    break;
                case BasicClassTypes.LongIndex:
                    val = new Long(readStream.readLong());
                    break;
                case BasicClassTypes.FloatIndex:
                    val = new Float(readStream.readFloat());
                    break;
                case BasicClassTypes.DoubleIndex:
                    val = new Double(readStream.readDouble());
                    break;
                case BasicClassTypes.ByteArrayIndex:
                    // A byte-array field comes back whole as a newly allocated array of len bytes.
                    byte [] byteArr = new byte[len];
                    readStream.readBytes(byteArr,0,byteArr.length);
                    val = byteArr;
                    break;
                case BasicClassTypes.StringIndex:
                    if(len == 0) val = "";
                    else{
                        byte[] strVal = new byte[len];
                        readStream.readBytes(strVal,0,strVal.length);
                        try
                        {
                            val = new String(strVal, m_strEncodingFormat);
                        } catch(UnsupportedEncodingException use)
                        {
                                //fallback to default encoding
                                System.err.println("Warn :: Unable to create String with encoding " + m_strEncodingFormat + " :: " + use.getMessage());
                                val = new String(strVal);
                        }
                    }
                    break;
                case BasicClassTypes.NullObjIndex:
                    val = null;
                    break;
                default:
                    // An unknown type code rewinds the header and reports the code inside the
                    // exception.
                    readStream.skipBack(5);
                    throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_CONVERSION_ERROR","PelvibexStreamMessage.readObject.toBeFilled12",(new Byte(dataType)));
            }

            return val;
        }
        catch(EOFException e){
            // Reaching the end of the body surfaces as MessageEOFException, which
            // fillInMessageBody uses as its signal to stop.
            throw new MessageEOFException(FMQI18Nutil.getL10NMsg(PelvibexStreamMessage.class,"PelvibexStreamMessage.MessageEOFException"));
        }
        catch(IOException e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage.readObject.toBeFilled13",e);
        }

    }

    /**
     * Write a boolean to the stream message.
     * The value <CODE>true</CODE> is written as the value
     * <CODE>(byte)1</CODE>; the value <CODE>false</CODE>
     * is written as the value <CODE>(byte)0</CODE>.
     *
     * @param value the Boolean value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeBoolean(boolean value) throws JMSException{

        // Every writer checks write mode, then appends the header the readers expect, type code
        // then payload length, followed by the payload. For a boolean that is BoolIndex, 1, and a
        // single byte of 1 or 0.
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.BoolIndex);
            this.writeStream.writeInt(1);
            if(value)
                this.writeStream.write(1);
            else
                this.writeStream.write(0);
        } catch(Exception e){
            // Any exception during the write, checked or unchecked, is wrapped as
            // MESSAGE_WRITE_ERROR.
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeBoolean.toBeFilled14",e);
        }

    }

    /**
     * Write out a byte to the stream message.
     *
     * @param value the byte value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeByte(byte value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.ByteIndex);
            this.writeStream.writeInt(1);
            // Only the low eight bits go into the payload byte, matching the length of 1 written
            // just before.
            this.writeStream.write(value);

        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeByte.toBeFilled15",e);
        }
    }

    /**
     * Write a short to the stream message.
     *
     * @param value the short value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeShort(short value) throws JMSException{

        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.ShortIndex);
            this.writeStream.writeInt(2);
            this.writeStream.writeShort(value);
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeShort.toBeFilled16",e);
        }
    }

    /**
     * Write a Unicode character value to the stream message.
     *
     * @param value the char value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeChar(char value) throws JMSException{

        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.CharIndex);
            this.writeStream.writeInt(2);
            // A char is stored as its 16-bit value through writeShort. CharIndex marks it apart
            // from a short, so readShort refuses it and readChar accepts it.
            this.writeStream.writeShort(value);
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeChar.toBeFilled17",e);
        }
    }

    /**
     * Write an int to the stream message.
     *
     * @param value the int value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeInt(int value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.IntIndex);
            this.writeStream.writeInt(4);
            this.writeStream.writeInt(value);
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeInt.toBeFilled18",e);
        }
    }

    /**
     * Write a long to the stream message.
     *
     * @param value the long value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */
    public void writeLong(long value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.LongIndex);
            this.writeStream.writeInt(8);
            this.writeStream.writeLong(value);
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeLong.toBeFilled19",e);
        }
    }

    /**
     * Write a float to the stream message.
     *
     * @param value the float value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeFloat(float value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.FloatIndex);
            this.writeStream.writeInt(4);
            // Stored as its raw IEEE 754 bits, so NaN and the infinities are written without
            // complaint; only the string parsing in readFloat and readDouble rejects them.
            this.writeStream.writeInt(Float.floatToIntBits(value));
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeFloat.toBeFilled20",e);
        }
    }

    /**
     * Write a double to the stream message.
     *
     * @param value the double value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeDouble(double value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            this.writeStream.writeByte(BasicClassTypes.DoubleIndex);
            this.writeStream.writeInt(8);
            // Same scheme as writeFloat, with the eight bytes from doubleToLongBits.
            this.writeStream.writeLong(Double.doubleToLongBits(value));
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeDouble.toBeFilled21",e);
        }
    }

    /**
     * Write a string to the stream message.
     *
     * @param stringToBeWritten the String value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeString(String stringToBeWritten) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        try{
            // a null string is written as a null field, so a zero length string field is ""
            this.writeStream.writeByte(stringToBeWritten != null ? BasicClassTypes.StringIndex : BasicClassTypes.NullObjIndex);
            if(stringToBeWritten!=null)
            {
                byte[] strBytes = null;
                try
                {
                    // Encoding with the message's charset makes the stored length a byte count:
                    // "é" under UTF-8 records length 2, not 1.
                    strBytes = stringToBeWritten.getBytes(m_strEncodingFormat);
                } catch(UnsupportedEncodingException use)
                {
                        //fallback to default encoding
                        System.err.println("Warn :: Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + use.getMessage());
                        strBytes = stringToBeWritten.getBytes();
                }

                // the length is the encoded byte count, as read back by readString
                this.writeStream.writeInt(strBytes.length);
                this.writeStream.write(strBytes);
            }
            else
            {
                // A null string stores only a NullObjIndex header with length 0. readString
                // returns it as null, and the numeric readers reject it.
                this.writeStream.writeInt(0);
            }
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeString.toBeFilled22",e);
        }
    }


    /**
     * Write a byte array field to the stream message.
     *
     * @param  value  the byte array value to be written.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeBytes(byte[] value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        // A null array is rejected rather than stored as a null field, unlike writeString.
        if (value == null)
            throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexStreamMessage.writeBytes.toBeFilled23");
        try{
            this.writeStream.writeByte(BasicClassTypes.ByteArrayIndex);
            this.writeStream.writeInt(value.length);
            this.writeStream.write(value);
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeBytes.toBeFilled24",e);
        }
    }


    /**
     * Write a portion of a byte array field to the stream message.
     *
     * @param value  the byte array value to be written.
     * @param offset the initial offset within the byte array.
     * @param len    the number of bytes to use.
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     */

    public void writeBytes(byte[] value, int offset, int len) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        // A null array, or a len greater than the array's size, is rejected before any header is
        // written, so the stream never gets a header without its payload for these cases.
        if( (value == null) || (value.length < len ) )
            throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_ARGUMENTS_ERROR","PelvibexStreamMessage.writeBytes.toBeFilled25");
        try{
            this.writeStream.writeByte(BasicClassTypes.ByteArrayIndex);
            // Writes len bytes starting at offset; the stored field is an ordinary byte array,
            // read back the same way as one from writeBytes(byte[]).
            this.writeStream.writeInt(len);
            this.writeStream.write(value,offset,len);
        } catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeBytes.toBeFilled26",e);
        }

    }


    /**
     * Write a Java object to the stream message.
     * <p/>
     * <P>Note that this method only works for the objectified primitive
     * object types (Integer, Double, Long...), String's and byte arrays.
     *
     * @param value the Java object to be written
     * @throws MessageNotWriteableException
     *                              if message in read-only mode.
     * @throws MessageFormatException
     *                              if object is invalid
     */

    public void writeObject(Object value) throws JMSException{
        if(!this.writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        // _checkObjectType supplies the type code for the header; -1 and AnySerializableIndex are
        // both refused before anything is written.
        byte type = _checkObjectType(value);
        if( (type == -1) || (type == BasicClassTypes.AnySerializableIndex) )
            throw new MessageFormatException("INVALID_ARGUMENTS_ERROR","PelvibexStreamMessage.writeObject.toBeFilled27");

        try{
            // The type code is written ahead of the switch, so each case adds only the length and
            // payload and then returns.
            this.writeStream.writeByte(type);
            switch(type){
                case BasicClassTypes.BoolIndex:
                    this.writeStream.writeInt(1);
                    if(((Boolean) value).booleanValue())
                        this.writeStream.write(1);
                    else
                        this.writeStream.write(0);
                    return;
                case BasicClassTypes.ByteIndex:
                    this.writeStream.writeInt(1);
                    this.writeStream.write(((Byte) value).byteValue());
                    return;
                case BasicClassTypes.ShortIndex:
                    this.writeStream.writeInt(2);
                    this.writeStream.writeShort(((Short) value).shortValue());
                    return;
                case BasicClassTypes.CharIndex:
                    this.writeStream.writeInt(2);
                    this.writeStream.writeShort(((Character) value).charValue());
                    return;
                case BasicClassTypes.IntIndex:
                    this.writeStream.writeInt(4);
                    this.writeStream.writeInt(((Integer) value).intValue());
                    return;
                case BasicClassTypes.LongIndex:
                    this.writeStream.writeInt(8);
                    this.writeStream.writeLong(((Long) value).longValue());
                    return;
                case BasicClassTypes.FloatIndex:
                    this.writeStream.writeInt(4);
                    this.writeStream.writeInt(Float.floatToIntBits(((Float) value).floatValue()));
                    return;
                case BasicClassTypes.DoubleIndex:
                    this.writeStream.writeInt(8);
                    this.writeStream.writeLong(Double.doubleToLongBits(((Double) value).doubleValue()));
                    return;
                // Strings use the same charset fallback and byte-count length as writeString, so
                // readString and readObject decode them alike.
                case BasicClassTypes.StringIndex:
                    byte[] strBytes = null;
                    try
                    {
                        strBytes = ((String) value).getBytes(m_strEncodingFormat);
                    } catch(UnsupportedEncodingException use)
                    {
                            //fallback to default encoding
                            System.err.println("Warn :: Unable to get byte array from String with encoding " + m_strEncodingFormat + " :: " + use.getMessage());
                            strBytes = ((String) value).getBytes();
                    }

                    // the length is the encoded byte count, as read back by readObject
                    this.writeStream.writeInt(strBytes.length);
                    this.writeStream.write(strBytes);
                    return;
                case BasicClassTypes.ByteArrayIndex:
                    this.writeStream.writeInt(((byte[]) value).length);
                    this.writeStream.write(((byte[]) value));
                    return;
                case BasicClassTypes.NullObjIndex:
                    // A NullObjIndex value is stored as a header with length 0, matching
                    // writeString(null).
                    this.writeStream.writeInt(0);
                    return;
                default:
                    throw new PelvibexException(PelvibexStreamMessage.class,"INVALID_MESSAGE_WRITE");
            }

        } catch(Exception e){
            // Exceptions from the casts or the stream, including the one thrown by the default
            // case, are rewrapped as MESSAGE_WRITE_ERROR.
            throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.writeObject.toBeFilled28",e);
        }
    }

    /**
     * Put the message body in read-only mode and repositions the stream
     * to the beginning.
     *
     * @throws PelvibexException
     */

    @Override
    public void reset() throws PelvibexException{
        // Switching to read mode hands the written bytes to readStream, reusing that stream if it
        // exists and clearing any half-finished byte-array read.
        if(this.writeable){
            //change the STREAM_MESSAGE to read only mode
            this.setReadOnly();
            if(this.readStream== null)
                //Initialize the inputstream
                this.readStream= RecyclableBufferedObjectInputStream.getObject();
            else{
                this.readStream.reset();
                this.pendingBytes = null;
                this.pendingOffset = 0;
            }

            //fill the stream with data from the writeStream(output stream)

            try{
                // Written fields are handed to readStream through transferTo only when writeStream
                // holds some bytes.
                if(this.writeStream != null && this.writeStream.getLength() > 0)
                    this.writeStream.transferTo(this.readStream);

                // scratchBuffer is allocated once, eight bytes, the width of a long or double.
                if(this.scratchBuffer == null)
                    this.scratchBuffer = new byte [8];	// for long/double
            }
            catch(Exception e){
                throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_WRITE_ERROR","PelvibexStreamMessage.reset.toBeFilled29",e);
            }
        }
        //if the message is already in read only mode
        else if(readStream != null) // prevent recursive calls for msg that has not been written at all
        {
            // On a message already read-only, reset only rewinds for rereading and drops the chunk
            // state; a read-only message with no readStream is left as it is.
            this.readStream.reset();
            this.pendingBytes = null;
            this.pendingOffset = 0;
        }
    }


    /**
     * Serialises under the object's monitor. After the superclass fields comes, for versions above
     * 4001, a compression flag and, when it is set, the ratio as a float; then the body length and
     * the body bytes. fromStream reads them back in the same order.
     */
    @Override
    public synchronized void toStream(DataOutput os, int version) throws PelvibexException    {
        try{
            super.toStream(os, version);
            // isMessageCreated chooses the source. A locally built or already loaded body is
            // written from writeStream after optional encryption and compression, while a received
            // body not yet loaded is forwarded from data unchanged.
            if(isMessageCreated){
                try{
                    // When the encryption property is true, the body is encrypted now; when the
                    // property exists but is false, it is only set to true, without encrypting.
                    if(propertyExists("JMSX_IsMessageEncrypted")){
                        if(getBooleanProperty("JMSX_IsMessageEncrypted"))
                            this.encrypt();
                        else
                            setBooleanProperty("JMSX_IsMessageEncrypted", true);
                    }
                }catch(JMSException e){
                    throw new PelvibexException(PelvibexStreamMessage.class,"UNABLE_TO_ENCRYPT","PelvibexStreamMessage.toStream.toBeFilled30",e);
                }

                // Compression runs after encryption, so a message flagged for both carries
                // compressed ciphertext. On the receiving side, populateData decompresses it and a
                // later decrypt call reverses the encryption.
                if(propertyExists("JMSX_IsMessageCompressed"))
                    this.compress();

                // Versions up to 4001 carry no compression flag; fromStream then infers it from
                // the JMSX_IsMessageCompressed property.
                if(version > 4001)
                {
                    os.writeBoolean(isCompressionDone);
                    if(isCompressionDone)
                        os.writeFloat(getCompressionRatio());
                }
                // The length prefix is the stream's byte count after any encryption and
                // compression.
                os.writeInt(this.writeStream.getLength());
                this.writeStream.copyTo(os);
            }else {
                if (version > 4001) {
                    os.writeBoolean(isCompressionDone);
                    if (isCompressionDone)
                        os.writeFloat(getCompressionRatio());
                }
                if (data != null) {
                    os.writeInt(this.data.length);
                    os.write(this.data);
                }
            }
        }catch(Exception e){
            // Any failure, including one from encrypt or compress, is reported as
            // OBJECT_WRITE_FAILURE_ERROR without the cause.
            throw new PelvibexException(PelvibexStreamMessage.class, "OBJECT_WRITE_FAILURE_ERROR");
            }
        }
    /**
     * Writes the superclass fields, then the body length and writeStream's bytes, with no
     * compression flag and no encryption or compression step; fromCSPStream reads this layout back
     * into writeStream.
     */
    @Override
    public void toCSPStream(DataOutput objectOutput) throws PelvibexException {
        try{
            super.toCSPStream(objectOutput);
            objectOutput.writeInt(this.writeStream.getLength());
            this.writeStream.copyTo(objectOutput);
        }catch (Exception e) { throw new PelvibexException(PelvibexStreamMessage.class, "OBJECT_WRITE_FAILURE_ERROR",e);}
    }

    /**
     * Reads the superclass fields, a body length, that many body bytes straight into readStream,
     * and then a redelivered flag, so in this layout the flag follows the body. Unlike fromStream,
     * it bypasses data and populateData.
     */
    @Override
    public Object fromCacheStream(DataInput objectInput) throws PelvibexException {
        try{
            super.fromCacheStream(objectInput);
            int length = objectInput.readInt();
            if(this.readStream == null)	//Initialize the inputstream
                this.readStream = RecyclableBufferedObjectInputStream.getObject();
            this.readStream.reset();
            this.readStream.fillTheStream(objectInput,length);
            if(this.scratchBuffer == null)
                this.scratchBuffer = new byte [8];	// for long/double
            this.setJMSRedelivered(objectInput.readBoolean());
            return this;
        }catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"OBJECT_READ_FAILURE_ERROR");
            }
        }

    /**
     * Reads the message body from the given stream. The fields are read
     * in exactly the same order as they were written to the stream.
     * @param os     input stream to read the object from
     * @param version version of the serialized message
     * @throws PelvibexException
     */
    @Override
    public void fromStream(DataInput os, int version) throws PelvibexException    {
        // Only the raw body bytes are kept, in data. Setting isMessageCreated to false defers
        // building readStream and decompressing to populateData on the first read.
        try {
            super.fromStream(os, version);
            if (version > 4001) {
                isCompressionDone = os.readBoolean();
                if (isCompressionDone) {
                    float ratio = os.readFloat();
                    setCompressionRatio(ratio);
                }
            }else
                isCompressionDone=propertyExists("JMSX_IsMessageCompressed");
            int dataLength = os.readInt();
            // readBody rejects a negative length and grows its buffer only as bytes actually
            // arrive.
            data = readBody(os, dataLength);
            isMessageCreated = false;
        }
        catch (Exception e) {
            throw new PelvibexException(PelvibexStreamMessage.class,"OBJECT_READ_FAILURE_ERROR");
            }
        }
    @Override
    public void fromCSPStream(DataInput objectInput) throws PelvibexException {
        try{
            super.fromCSPStream(objectInput);
            int length = objectInput.readInt();
            // The body passes through a temporary input stream and is cloned into writeStream, so
            // it becomes writable content rather than readable content; writeStream is created
            // first if it was null.
            RecyclableBufferedObjectInputStream _inputStream = RecyclableBufferedObjectInputStream.getObject();
            _inputStream.fillTheStream(objectInput,length);
            if(this.writeStream == null)	//Initialize the outputstream
                this.writeStream = RecyclableBufferedObjectOutputStream.getObject();
            _inputStream.cloneTo(writeStream);

        }catch(Exception e){throw new PelvibexException(PelvibexStreamMessage.class,"OBJECT_READ_FAILURE_ERROR");}
    }

    /**
     * Returns the message to a writable state for reuse. readStream gets its own
     * resetFactoryObject, writeStream is reset, and chunk state and the cached size are cleared;
     * the backup streams and data are left as they are.
     */
    public void resetFactoryObject(){
        if(this.readStream != null)
            this.readStream.resetFactoryObject();
        this.scratchBuffer = null;
        this.pendingBytes = null;
        this.pendingOffset = 0;
        this.writeable=true;
        this.totalBufferSize=0;
        if(this.writeStream !=null) this.writeStream.reset();
    }

    @Override
    public void clearBody() throws PelvibexException     {
        this.resetFactoryObject();
        // writeable is set again after super.clearBody, so the body ends up writable whatever that
        // call leaves behind.
        super.clearBody();
        writeable=true;
    }
 /**
  * Delegates to the copy constructor, which yields a writable copy of the body rather than a
  * field-by-field clone.
  */
 @Override
 public Object clone() throws CloneNotSupportedException        {
      return new PelvibexStreamMessage(this);
  }

  /**
     * Fills in the message body from the given stream message.
     */
    @Override
    public void fillInMessageBody(Message msg) throws PelvibexException     {

	    boolean eof = false;
	    try{

            // A message that is not a StreamMessage throws ClassCastException, which the outer
            // catch ignores, leaving this body unchanged.
            StreamMessage objMsg = (StreamMessage)msg;

            // Per the JMS contract, reset puts the source into read mode at its first field, and
            // it acts on the source message itself, so its read position changes for its owner
            // too.
            objMsg.reset();

            // The loop ends only when readObject reports MessageEOFException. Any other
            // JMSException aborts the copy as MESSAGE_CONVERSION_FAILURE, with the fields copied
            // so far already written here.
            while (!eof){
                try{
                    // Each field is read as an object and written back with the writer for its
                    // boxed type, so field types are kept. A null field matches no branch and is
                    // dropped, as is any other type.
                    Object obj = objMsg.readObject();
                    if(obj instanceof Boolean)
                        writeBoolean(((Boolean)obj).booleanValue());
                    else if(obj instanceof Byte)
                        writeByte(((Byte)obj).byteValue());
                    else if(obj instanceof Short)
                        writeShort(((Short)obj).shortValue());
                    else if(obj instanceof Character)
                        writeChar(((Character)obj).charValue());
                    else if(obj instanceof Integer)
                        writeInt(((Integer)obj).intValue());
                    else if(obj instanceof Long)
                        writeLong(((Long)obj).longValue());
                    else if(obj instanceof Float)
                        writeFloat(((Float)obj).floatValue());
                    else if(obj instanceof Double)
                        writeDouble(((Double)obj).doubleValue());
                    else if(obj instanceof String)
                        writeString((String)obj);
                    else if(obj instanceof byte[])
                        writeBytes((byte[])obj);
                }
		catch(MessageEOFException me){eof=true;}

            }
        }
        catch(ClassCastException e1){}catch(JMSException e2){throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_CONVERSION_FAILURE","PelvibexStreamMessage.fillInMessageBody.toBeFilled31");}
    }

    @Override
    public void decrypt(String algo, String key) throws PelvibexException    {
        // A received body is loaded first, then readStream is replaced with the decrypted bytes;
        // the readers refuse an encrypted body until decryptionDone is set here.
        populateData();
        if(!propertyExists("JMSX_IsMessageEncrypted"))
            throw new PelvibexException(PelvibexStreamMessage.class, "MESSAGE_NOT_ENCRYPTED");
        // A second call is accepted only after a rollback, and then does nothing; otherwise it
        // throws DECRYPTION_ALREADY_DONE.
        if(decryptionDone)
            if(isRolledBack)
                return;
            else
                throw new PelvibexException(PelvibexStreamMessage.class, "DECRYPTION_ALREADY_DONE");

        // The algorithm and key are stored before any work, so they are kept even when the body is
        // empty or decryption fails.
        m_strKey = key;
        m_strAlgo = algo;

        // An empty body needs no decryption and is simply marked done.
        if(this.readStream.getLength()==0){
            decryptionDone = true;
            return;
        }

        try{
            IEncryptor crypt = new EncryptorImpl();
	    //copy the bytes from stream into byte arrays and decrypt
	    byte [] bArr = new byte [this.readStream.getLength()];
            this.readStream.readFully(bArr);
            // The encrypted bytes are read out in full, and then a fresh pooled input stream
            // replaces the old one to receive the plaintext.
            this.readStream = null;
            this.readStream =  RecyclableBufferedObjectInputStream.getObject();

            byte[] out = crypt.decrypt(bArr, algo, key);
            //write the decrypted data into the stream

            ByteArrayInputStream bais = new ByteArrayInputStream(out);
            DataInputStream dio = new DataInputStream(bais);
            // The plaintext is loaded through a DataInputStream over the byte array, the same
            // route populateData and decompress use.
            this.readStream.fillTheStream(dio, out.length);
            decryptionDone = true;
        }
        catch(Exception e){
            throw new PelvibexException(PelvibexStreamMessage.class,"UNABLE_TO_DECRYPT",e);
        }

    }

    @Override
    public void resetCompressionStatus() {
        if (writeStream == null) {
            return;
        }
            // Restores the body saved by compress into writeStream; without a writeStream nothing
            // happens.
            writeStream.clear();
            compressionBackup.copyToStream(writeStream);
	}

  @Override
  public void resetEncryptionStatus() {
      super.resetEncryptionStatus();
    	// After the superclass reset, writeStream is emptied and refilled from encryptionBackup,
    	// the plain body saved by encrypt; an IOException from the copy is ignored.
    	writeStream.reset();
    	try
	{
		this.encryptionBackup.copyTo(writeStream);
         }catch(IOException e1)
	 {
	 }
    }

    @Override
    protected int calculateSize(){
        int len = 0;
        // Raw received data takes priority when present. Otherwise writeStream's length counts
        // unless it is zero, in which case readStream's length is used. Example: with writeStream
        // at 0 bytes and readStream holding 24, the size is 24.
        if(data != null)
            len = data.length;
        else if(writeStream != null){
            int wsSize = writeStream.getLength();
            if(wsSize != 0)
                len += wsSize;
            else if(readStream != null)
                len+= readStream.getLength();
        }
        return len;
    }
    @Override
    void populateData() throws PelvibexException {
        // Does work only when data holds bytes not yet loaded: it fills readStream from data,
        // decompresses if the body was flagged compressed, and sets isMessageCreated so later
        // calls return at once. data itself is kept, so calculateSize keeps reporting the received
        // length.
        if(!isMessageCreated && data != null){
            //convert data to byte input stream and set it to readStream;
            if(this.readStream == null)	//Initialize the inputstream
                this.readStream = RecyclableBufferedObjectInputStream.getObject();
            else
                this.readStream.reset();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dio = new DataInputStream(bais);
            try{
                this.readStream.fillTheStream(dio, data.length);
                if(this.scratchBuffer == null)
                    this.scratchBuffer = new byte [8];	// for long/double
		if(isCompressionDone)
                        decompress();
                // Set only after loading and any decompression succeed, so after a failure the
                // next call starts again from data.
                isMessageCreated = true;
            }catch(IOException e){
                throw new PelvibexException("MESSAGE_READ_ERROR", "Failed to read message from stream, exception occurred.", e);
            }
        }
    }
    /**
     * Type code of the message kind; always the stream-message constant for this class.
     */
    int _getArrivedMessageType(){
        return PelvibexMessageConstants.StreamMessage;
    }


    //#######################################################################
    //############# P R I V A T E    M E T H O D S ##########################
    //#######################################################################

    private static byte[] readBody(DataInput in, int length) throws IOException {
        // Negative lengths are refused before anything is allocated.
        if (length < 0)
            throw new IOException("Invalid message body length: " + length);
        // The buffer starts at no more than 65536 bytes and doubles only once it is full, so a
        // large declared length is not allocated before the bytes exist; a short stream ends in
        // EOFException from readFully. Example: length 200000 reads 65536 bytes, grows to 131072
        // and reads 65536 more, then grows to min(200000, 262144) and reads the last 68928.
        byte[] result = new byte[Math.min(length, 65536)];
        // A length of 0 skips the loop and returns an empty array without reading.
        int read = 0;
        while (read < length) {
            if (read == result.length)
                result = Arrays.copyOf(result, (int) Math.min((long) length, (long) result.length * 2));
            in.readFully(result, read, result.length - read);
            read = result.length;
        }
        return result;
    }

    /**
     * Reads a signed integer whose width is the field length, 1, 2, 4 or 8 bytes, and sign-extends
     * it to long. Any other length returns -1 without consuming bytes, and every exception, end of
     * stream included, is wrapped as MESSAGE_READ_ERROR.
     */
    private long readVariableLong(int length) throws PelvibexException    {
	    try{
            switch(length){
                    case 1:
                            return readStream.readByte();
                    case 2:
                        return readStream.readShort();
                    case 4:
                        return readStream.readInt();
                    case 8:
                        return readStream.readLong();
                    default:
                        return -1;
            }
	    }catch(Exception e){
                    throw new PelvibexException(PelvibexStreamMessage.class,"MESSAGE_READ_ERROR","PelvibexStreamMessage._readLenBytes.toBeFilled9",e);
            }
    }

    private void encrypt()throws PelvibexException{
        try
        {

            // An empty or missing body is left as it is, and no backup is taken.
            if(this.writeStream == null || this.writeStream.getLength()==0)
                return;
            IEncryptor crypt = new EncryptorImpl();
            //copy the bytes from stream into byte arrays and encrypt

          encryptionBackup.reset();
          // The plain body is saved before it is overwritten, so resetEncryptionStatus can restore
          // it.
          writeStream.copyTo(encryptionBackup);

	  byte [] bArr = new byte [this.writeStream.getLength()];
	  this.writeStream.fillByteArray(bArr);
          this.writeStream.reset();
          // Uses the algorithm and key held in m_strAlgo and m_strKey. The ciphertext replaces the
          // whole body, field headers included, so the fields can only be read again after
          // decrypt.
          byte[] out = crypt.encrypt(bArr, m_strAlgo, m_strKey);

          this.writeStream.write(out);
        }
        catch(Exception e)
        {
          throw new PelvibexException(PelvibexStreamMessage.class,"UNABLE_TO_ENCRYPT",e);
        }
    }

    private void compress()throws PelvibexException{
        try
        {
            // An empty or missing body is left as it is, and compressionBackup is not touched.
            if(writeStream==null || writeStream.getLength() == 0)
                return;

            // The uncompressed body is saved before compression replaces it, for
            // resetCompressionStatus.
            compressionBackup.clear();
            writeStream.copyToStream(compressionBackup);
	    byte[] byteData = new byte [this.writeStream.getLength()];
	    this.writeStream.fillByteArray(byteData);
	    this.writeStream.clear();
	    createCompressionManager();
	    // Level and strategy come from the message's settings; the ratio the compressor reports is
	    // stored so toStream can send it with the flag.
	    compressor.setCompressionLevel(getCompressionLevel());
	    compressor.setCompressionStrategy(getCompressionStrategy());
	    byteData = compressor.compress(byteData);
	    setCompressionRatio(compressor.getCompressionRatio());
	    writeStream.write(byteData);

	    // Marks the body compressed for toStream's flag; decompress clears the flag again on the
	    // receiving side.
	    isCompressionDone = true;
        }
        catch(Exception e)
        {
                throw new PelvibexException(PelvibexStreamMessage.class,"UNABLE_TO_COMPRESS",e);
        }
    }

    private void decompress() throws PelvibexException {
        try
        {
            // An empty body is left as it is, and isCompressionDone stays set.
            if(readStream.getLength() == 0)
                return;

	    int length = readStream.getLength();
	    byte[] buff = new byte [length];
	    this.readStream.readFully(buff);

            // Same replacement pattern as decrypt: the bytes are read out, and a fresh pooled
            // stream takes the decompressed result.
            this.readStream = null;
            this.readStream = RecyclableBufferedObjectInputStream.getObject();
	    createCompressionManager();
            buff = compressor.decompress(buff);
            // The ratio is taken from the compressor again after decompressing this body.
            setCompressionRatio(compressor.getCompressionRatio());

	    //write the decompressed data into the stream
	    ByteArrayInputStream bais = new ByteArrayInputStream(buff);
        DataInputStream dio = new DataInputStream(bais);
        readStream.fillTheStream(dio,buff.length);
        isCompressionDone = false;
        }
        catch(Exception e)
        {
            throw new PelvibexException(PelvibexStreamMessage.class,"UNABLE_TO_DECOMPRESS",e);
        }
    }

}
