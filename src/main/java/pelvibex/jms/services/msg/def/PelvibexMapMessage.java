package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ServicesErrorCodes;
import pelvibex.jms.services.msg.BasicClassTypes;
import pelvibex.jms.services.msg.Encryption.EncryptorImpl;
import pelvibex.jms.services.msg.Encryption.IEncryptor;
import pelvibex.jms.services.msg.PelvibexMessageConstants;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.RecyclableBufferedObjectInputStream;
import pelvibex.jms.util.RecyclableBufferedObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class PelvibexMapMessage extends PelvibexMessage implements MapMessage, Cloneable, ServicesErrorCodes
{

    /**
     * Internal table which contains the keys and the corresponding MapObjects
     * Hold MapObject objects
     *
     * @see MapObject
     */
    private Hashtable entries = null;
    private MapObject currentObject=null;

    /**
     * temporary variable which holds the output stream to which the
     * contents of the inner 'entries' hashtable are written
     */
    private RecyclableBufferedObjectOutputStream writeBuffer = null;
    private RecyclableBufferedObjectInputStream readBuffer = null;
    private int bodyLength = 0;    

    PelvibexMapMessage(PelvibexMapMessage other)throws CloneNotSupportedException
	{
		super(other);
        // The copy gets its own pooled write buffer and is writable whatever the state of the
        // source.
        writeBuffer = RecyclableBufferedObjectOutputStream.getObject();
        writeable = true;
        currentObject = null;
		
        m_strEncodingFormat = other.m_strEncodingFormat;   
        m_bIsEncodingSimilar = other.m_bIsEncodingSimilar;
		m_blargeUTFSupported = other.m_blargeUTFSupported;
        
		// Entries are cloned one by one, so the copy shares no MapObject instances with the
		// source.
		this.entries = cloneMap(other.entries);
		try
		{
			// Pending bytes are copied from the source's write buffer if the source is writable
			// and has one, otherwise from its read buffer. An IOException becomes
			// CloneNotSupportedException.
			if(other.writeable&&(other.writeBuffer!=null))
				other.writeBuffer.cloneTo(writeBuffer);
			else if(other.readBuffer!=null)
                other.readBuffer.cloneTo(writeBuffer);
		}
		catch(IOException e)
		{
			throw new CloneNotSupportedException("Unable to clone Map message");
		}
	}

    public PelvibexMapMessage(boolean isPooledMessage)
    {
        // Passes body type code 2 to the superclass. The message starts writable with an empty
        // table of capacity 20.
        super(PelvibexMessageConstants.MapMessage, isPooledMessage);
        this.writeBuffer = RecyclableBufferedObjectOutputStream.getObject();
        this.writeable = true;        
        this.entries = new Hashtable(20);
		strJMSType  = "MapMessage";
    }

    /**
     * Returns <CODE>boolean</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>boolean</CODE> item associated with the name passed
     */

    public boolean getBoolean(String name) throws JMSException
    {
        //populate the data if message is part of data
        populateData();
        // Every reader decodes the body first. It refuses to read while an encrypted body has not
        // been decrypted, because until then the entries are not populated.
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        // A missing name reads as false instead of throwing.
        if (mappedObject == null)
            return false;
        // Type codes as set by the setters: 0 byte, 1 short, 2 int, 3 float, 4 double, 5 long, 6
        // byte[], 7 String, 8 boolean, 10 char. The getters treat 9 as a null value.
        switch (mappedObject.type)
        {
            case BasicClassTypes.BoolIndex:
                return mappedObject.toBool();
            case BasicClassTypes.StringIndex:
                String strObj = mappedObject.toString();
                // A String entry with no value falls through to case 9 and returns false.
                // Boolean.valueOf yields true only for "true" in any case; any other text gives
                // false.
                if (strObj != null)
                    return Boolean.valueOf(strObj).booleanValue();
            case BasicClassTypes.NullObjIndex:
                return false;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
    }

    /**
     * Returns <CODE>byte</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>byte</CODE> item associated with the name passed
     */

    public byte getByte(String name) throws JMSException
    {
        String strObj;

        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        // Unlike getBoolean, a missing name throws NumberFormatException.
        if (mappedObject == null)
            throw new java.lang.NumberFormatException("Failed to get the correct object associated with name:: " + name);
        switch (mappedObject.type)
        {
            case BasicClassTypes.ByteIndex:
                return mappedObject.toByte();
            case BasicClassTypes.StringIndex:
                strObj = mappedObject.toString();
                // A String entry with no value falls through to case 9 and ends in the
                // NumberFormatException below. Unparsable or out-of-range text throws from
                // parseByte.
                if (strObj != null)
                    return Byte.parseByte(strObj);
            case BasicClassTypes.NullObjIndex:
                break;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
        throw new java.lang.NumberFormatException("Value of the key-->" + name + " is null");
    }

    /**
     * Returns <CODE>short</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>short</CODE> item associated with the name passed
     */

    public short getShort(String name) throws JMSException
    {
        String strObj;

        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        if (mappedObject == null)
            throw new java.lang.NumberFormatException("Failed to get the correct object associated with name:: " + name);
        // Only widening is allowed: byte and short entries, or String text.
        switch (mappedObject.type)
        {
            case BasicClassTypes.ByteIndex:
                return (short) mappedObject.toByte();
            case BasicClassTypes.ShortIndex:
                return mappedObject.toShort();
            case BasicClassTypes.StringIndex:
                strObj = mappedObject.toString();
                if (strObj != null)
                    return Short.parseShort(strObj);
            case BasicClassTypes.NullObjIndex:
                break;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
        throw new java.lang.NumberFormatException("Value of the key-->" + name + " is null");
    }

    /**
     * Returns <CODE>char</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>char</CODE> item associated with the name passed
     */

    public char getChar(String name) throws JMSException
    {
        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        // A missing name and a null value both throw NullPointerException. No conversion from
        // String is offered.
        if (mappedObject == null || mappedObject.value == null)
            throw new java.lang.NullPointerException("Failed to get the correct object associated with name:: " + name);
        switch (mappedObject.type)
        {
            case BasicClassTypes.CharIndex:
                return mappedObject.toChar();
            case BasicClassTypes.NullObjIndex:
                throw new java.lang.NullPointerException("Value of the key-->" + name + " is null");
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
    }

    /**
     * Returns <CODE>int</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>int</CODE> item associated with the name passed
     */

    public int getInt(String name) throws JMSException
    {
        String strObj;

        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        if (mappedObject == null)
            throw new java.lang.NumberFormatException("Failed to get the correct object associated with name:: " + name);
        // Only widening is allowed: byte, short and int entries, or String text. A long entry is a
        // format error even if its value fits.
        switch (mappedObject.type)
        {
            case BasicClassTypes.ByteIndex:
                return mappedObject.toByte();
            case BasicClassTypes.ShortIndex:
                return mappedObject.toShort();
            case BasicClassTypes.IntIndex:
                return mappedObject.toInt();
            case BasicClassTypes.StringIndex:
                strObj = mappedObject.toString();
                if (strObj != null)
                    return Integer.parseInt(strObj);
            case BasicClassTypes.NullObjIndex:
                break;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
        throw new java.lang.NumberFormatException("Value of the key-->" + name + " is null");
    }

    /**
     * Returns <CODE>long</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>long</CODE> item associated with the name passed
     */

    public long getLong(String name) throws JMSException
    {
        String strObj;

        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        if (mappedObject == null)
            throw new java.lang.NumberFormatException("Failed to get the correct object associated with name:: " + name);
        // Only widening is allowed: byte, short, int and long entries, or String text.
        switch (mappedObject.type)
        {
            case BasicClassTypes.ByteIndex:
                return mappedObject.toByte();
            case BasicClassTypes.ShortIndex:
                return mappedObject.toShort();
            case BasicClassTypes.IntIndex:
                return mappedObject.toInt();
            case BasicClassTypes.LongIndex:
                return mappedObject.toLong();
            case BasicClassTypes.StringIndex:
                strObj = mappedObject.toString();
                if (strObj != null)
                    return Long.parseLong(strObj);
            case BasicClassTypes.NullObjIndex:
                break;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
        throw new java.lang.NumberFormatException("Value of the key-->" + name + " is null");
    }

    /**
     * Returns <CODE>float</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>float</CODE> item associated with the name passed
     */

    public float getFloat(String name) throws JMSException
    {
        String strObj;

        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        // A missing name gives NullPointerException here, while the integer getters throw
        // NumberFormatException.
        if (mappedObject == null)
            throw new java.lang.NullPointerException("Failed to get the correct object associated with name:: " + name);
        switch (mappedObject.type)
        {
            case BasicClassTypes.FloatIndex:
                return mappedObject.toFloat();
            case BasicClassTypes.StringIndex:
                strObj = mappedObject.toString();
                if (strObj != null)
                {
                    Float f = Float.valueOf(strObj);
                    // Text that parses to infinity or NaN is rejected. The one exception is text
                    // equal to the string form of Double.MAX_VALUE, which is returned as parsed.
                    // Example: "1.7976931348623157E308" returns Float.POSITIVE_INFINITY, while
                    // "1e39" throws.
                    if (f.isInfinite() || f.isNaN())
                    {
                        if (strObj.equalsIgnoreCase(new Double(Double.MAX_VALUE).toString()))
                            return f.floatValue();
                        else
                            throw new java.lang.NumberFormatException("Invalid Conversion attempted");
                    }
                    else
                        return f.floatValue();

                }
            case BasicClassTypes.NullObjIndex:
                break;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
        throw new java.lang.NullPointerException("Value of the key-->" + name + " is null");
    }

    /**
     * Returns <CODE>double</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>double</CODE> item associated with the name passed
     */

    public double getDouble(String name) throws JMSException
    {
        String strObj;

        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        if (mappedObject == null)
            throw new java.lang.NullPointerException("Failed to get the correct object associated with name:: " + name);
        switch (mappedObject.type)
        {
            case BasicClassTypes.FloatIndex:
                // Float entries are widened to double.
                Float f2 = new Float(mappedObject.toFloat());
                return new Double(f2.doubleValue()).doubleValue();
            case BasicClassTypes.DoubleIndex:
                return mappedObject.toDouble();
            case BasicClassTypes.StringIndex:
                strObj = mappedObject.toString();
                if (strObj != null)
                {
                    Double d = Double.valueOf(strObj);
                    // Text that parses to infinity or NaN is rejected.
                    if (d.isInfinite() || d.isNaN())
                        throw new java.lang.NumberFormatException("Invalid Conversion attempted");
                    else
                        return d.doubleValue();
                }
            case BasicClassTypes.NullObjIndex:
                break;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
        throw new java.lang.NullPointerException("Value of the key-->" + name + " is null");
    }

    /**
     * Returns <CODE>String</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>String</CODE> item associated with the name passed
     */

    public String getString(String name) throws JMSException
    {
        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        if (mappedObject == null)
            return null;
        // Every scalar type converts through string concatenation. String entries are decoded with
        // m_strEncodingFormat, and type 9 returns null.
        switch (mappedObject.type)
        {
            case BasicClassTypes.BoolIndex:
                return "" + mappedObject.toBool();
            case BasicClassTypes.StringIndex:
                return mappedObject.toString(m_strEncodingFormat);
            case BasicClassTypes.IntIndex:
                return "" + mappedObject.toInt();
            case BasicClassTypes.ByteIndex:
                return "" + mappedObject.toByte();
            case BasicClassTypes.ShortIndex:
                return "" + mappedObject.toShort();
            case BasicClassTypes.FloatIndex:
                return "" + mappedObject.toFloat();
            case BasicClassTypes.DoubleIndex:
                return "" + mappedObject.toDouble();
            case BasicClassTypes.LongIndex:
                return "" + mappedObject.toLong();
            case BasicClassTypes.CharIndex:
                return "" + mappedObject.toChar();
            case BasicClassTypes.NullObjIndex:
                return null;
            default:
                throw new javax.jms.MessageFormatException("Invalid conversion attempted for " + name);
        }
    }

    /**
     * Returns <CODE>byte[]</CODE> item associated with the name passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>byte[]</CODE> item associated with the name passed
     */
    public byte[] getBytes(String name) throws JMSException
    {
        //populate the data if message is part of data
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        if (name == null)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Can't return the byte[] corresponding to the string because string passed is null");
        MapObject mappedObject = getMapObject(name);
        // A missing name or a null-typed entry returns null; any other type except byte[] is a
        // format error.
        if (mappedObject == null || mappedObject.type == BasicClassTypes.NullObjIndex)
            return null;
        if (mappedObject.type != BasicClassTypes.ByteArrayIndex)
            throw new MessageFormatException("Error encountered while trying to get the byte[] corresponding to name:: " + name + " as type of Mapped Object is wrong:: " + mappedObject.type, "INVALID_CONVERSION_ERROR");
        // Returns a copy, so changes made by the caller do not alter the stored entry.
        byte[] val = new byte[mappedObject.value.length];
        System.arraycopy(mappedObject.value, 0, val, 0, val.length);
        return val;
    }

    /**
     * Returns <CODE>java.lang.Object</CODE> item associated with the name
     * passed
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <CODE>java.lang.Object</CODE> item associated with the name
     *         passed
     */
    public Object getObject(String name) throws JMSException
    {
        //populate the data if message is part of data
        populateData();	
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        MapObject mappedObject = getMapObject(name);
        // A missing name or an entry without bytes returns null.
        if (mappedObject == null || mappedObject.value==null)
            return null;
        // byte[] values are copied; other types are rebuilt from their bytes by _createObject.
        if (mappedObject.type == BasicClassTypes.ByteArrayIndex)
        {
            byte[] val = new byte[mappedObject.value.length];
            System.arraycopy(mappedObject.value, 0, val, 0, val.length);
            return val;
        } else
        {
            return _createObject(mappedObject.value, mappedObject.type, null);
        }
    }

    /**
     * Returns all the keys, as an enumeration, that are present in this map
     *
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return all the keys, as an enumeration, that are present in this map
     */
    public Enumeration getMapNames() throws JMSException
    {
        populateData();
        if(propertyExists("JMSX_IsMessageEncrypted") && !decryptionDone)
            throw new PelvibexException("MESSAGE_NOT_DECRYPTED");
        Enumeration enumeration = null;
        // When entries is null the result is null, not an empty enumeration.
        if (entries != null)
            enumeration = entries.keys();
        return enumeration;
    }

    /**
     * Returns the message size 
     *
     * @return the message size
     */
    @Override
    public int getSize()
    {
        // The size is computed once and cached in totalBufferSize. resetFactoryObject zeroes it so
        // the next call recomputes it.
        if (totalBufferSize < 1)
            totalBufferSize = super.calculateSize() + (this.calculateSize()) + OVERHEAD;
        return totalBufferSize;
    }

    /**
     * Returns the datatype of the field
     *
     * @param sKey name of the item
     * @return the datatype as byte, or -1 if the item does not exist
     */
    public byte getMapMessagePropertyType(String sKey)
    {
        // A decode failure is ignored, and the lookup uses whatever entries holds. A missing name
        // returns -1.
        try
        {
            populateData();
        }
        catch (PelvibexException e)
        {
        }
        MapObject objValue = (MapObject) entries.get(sKey);
        byte shortValue = -1;
        if (objValue != null)
            shortValue = objValue.getType();
        return shortValue;
    }

    /**
     * Returns the output stream relating to this message
     *
     * @throws pelvibex.jms.common.PelvibexException - exception has occurred
     * @return This message's output stream
     */
    public RecyclableBufferedObjectOutputStream getOutStream() throws PelvibexException
    {
        try
        {
            //take the body from readBuffer if present, else from the raw data
            byte[] tmpData = null;
            // readBuffer takes precedence over the raw data. The result is a new pooled stream
            // holding the body bytes, and it is empty when neither source exists.
            if (readBuffer != null)
            {
                tmpData = new byte[readBuffer.getLength()];
                readBuffer.readFully(tmpData);
            } else if (data != null)
            {
                tmpData = data;
            }

            RecyclableBufferedObjectOutputStream writeBuff = RecyclableBufferedObjectOutputStream.getObject();
            if (tmpData != null)
                writeBuff.write(tmpData);
            return writeBuff;
        }
        catch (IOException e)
        {
            throw new PelvibexException("Can't convert input stream to output stream");
        }
    }
    /**
     * return the actual message size
     * @return actualMessageSize
     * @throws PelvibexException
     */
    @Override
    public int getActualMessageSize() throws PelvibexException
	{
        //populate the data if message is part of data
        populateData();
		// Not cached, and computed only after the body is decoded.
		return super.calculateSize() + this.calculateSize() + OVERHEAD;
	}

    /**
     * Sets the <CODE>boolean</CODE> value with the given name
     *
     * @param name name of the item
     * @param value <CODE>boolean</CODE> value to be set with the given name
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setBoolean(String name, boolean value)
            throws JMSException
    {
        byte[] val = new byte[1];
        Converter.booleanToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.BoolIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>byte</CODE> value with the given name
     *
     * @param value <CODE>byte</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setByte(String name, byte value)
            throws JMSException
    {
        byte[] val = new byte[1];
        Converter.byteToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.ByteIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>short</CODE> value with the given name
     *
     * @param value <CODE>short</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setShort(String name, short value)
            throws JMSException
    {
        byte[] val = new byte[2];
        Converter.shortToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.ShortIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>char</CODE> value with the given name
     *
     * @param value <CODE>char</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setChar(String name, char value)
            throws JMSException
    {
        byte[] val = new byte[2];
        Converter.charToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.CharIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>int</CODE> value with the given name
     *
     * @param value <CODE>int</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */
    public void setInt(String name, int value)
            throws JMSException
    {
        byte[] val = new byte[4];
        Converter.intToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.IntIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>long</CODE> value with the given name
     *
     * @param value <CODE>long</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setLong(String name, long value)
            throws JMSException
    {
        byte[] val = new byte[8];
        Converter.longToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.LongIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>float</CODE> value with the given name
     *
     * @param value <CODE>float</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setFloat(String name, float value)
            throws JMSException
    {
        byte[] val = new byte[4];
        Converter.floatToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.FloatIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>double</CODE> value with the given name
     *
     * @param value <CODE>double</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setDouble(String name, double value)
            throws JMSException
    {
        byte[] val = new byte[8];
        Converter.doubleToBytes(value, val, 0);
        currentObject = new MapObject(BasicClassTypes.DoubleIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>String</CODE> value with the given name
     *
     * @param value <CODE>String</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setString(String name, String value)
            throws JMSException
    {
        byte[] val = null;
		try
		{
			// A null value is stored as type 7 with no bytes.
			if(value!=null)
				val = value.getBytes(m_strEncodingFormat);
		}   
		catch(UnsupportedEncodingException unsupportedEndo)
		{
			// When the encoding is unsupported, the platform default charset is used and a warning
			// is printed. The value is still stored.
			System.err.println("Warn :: Unable to get byte array from String with encoding "+m_strEncodingFormat+" :: "+unsupportedEndo.getMessage());
            val = value.getBytes();
		}
       
        currentObject = new MapObject(BasicClassTypes.StringIndex, val);
        putObject(name, currentObject);
    }

    /**
     * Sets the <CODE>byte[]</CODE> value with the given name
     *
     * @param value <CODE>byte[]</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setBytes(String name, byte[] value)
            throws JMSException
    {
        // These overloads write to entries directly, not through putObject. They check the name
        // and value before writability.
        if (name == null || name.equals(""))
            throw new IllegalArgumentException("Can't set corresponding to the string because either string passed is null or is empty");
        if (value == null)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Can't set the bytes corresponding to the string because byte[] passed is null");
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        currentObject = new MapObject(BasicClassTypes.ByteArrayIndex, value, 0, value.length);
        entries.put(name, currentObject);
    }

    /**
     * Sets the <CODE>byte[]</CODE> value with the given name
     *
     * @param value <CODE>byte[]</CODE> value to be set with the given name
     * @param name name of the item
     * @param offset array offset
     * @param length array length
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setBytes(String name, byte[] value, int offset, int length)
            throws JMSException
    {
        if (name == null || name.equals(""))
            throw new IllegalArgumentException("Can't set corresponding to the string because either string passed is null or is empty");
        // Only a null array or a length beyond the array size is rejected here.
        if (value == null || value.length < length)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Can't set the bytes corresponding to the string because byte[] passed is null");
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        currentObject = new MapObject(BasicClassTypes.ByteArrayIndex, value, offset, length);
        entries.put(name, currentObject);
    }

    /**
     * Sets the <CODE>java.lang.Object</CODE> value with the given name
     *
     * @param value <CODE>java.lang.Object</CODE> value to be set with the given name
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     */

    public void setObject(String name, Object value) throws JMSException
    {
        if (name == null || name.equals(""))
            throw new IllegalArgumentException("Can't set corresponding to the string because either string passed is null or is empty");
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        // _checkObjectType codes 11 and -1 are refused as unsupported value types.
        byte type = super._checkObjectType(value);        
        if ((type == BasicClassTypes.AnySerializableIndex) || (type == -1))
            throw new MessageFormatException("INVALID_ARGUMENTS_ERROR", "Can't add the object to the message as type is not valid:: " + type);
        byte[] val = null;
        if (type != BasicClassTypes.ByteArrayIndex)
        {
			try
			{
				val = objectToBytes(value, type);
			}       
			catch (UTFDataFormatException ex )
			{
				// A string that cannot be encoded surfaces as MessageFormatException.
				throw new MessageFormatException(ex.getMessage());
			}
        }
        else
        {
            // byte[] values are copied, so later changes by the caller do not alter the message.
            byte[] tmp = (byte[]) value;
            val = new byte[tmp.length];
            System.arraycopy(tmp, 0, val, 0, tmp.length);
        }
        currentObject = new MapObject(type, val);
        entries.put(name, currentObject);
    }

    /**
     * Replaces the staging buffer outright; the previous buffer is neither reset nor returned
     * here.
     */
    public void setOutStream(RecyclableBufferedObjectOutputStream writeBuff)
    {
        this.writeBuffer = writeBuff;
    }

    /**
     * Returns <B>true</B> if an item by the specified name exists
     *
     * @param name name of the item
     * @throws JMSException exception has occurred with one of the reasons such as invalidity of the arguments, message not readable, invalid conversion performed
     * @return <B>true</B> if an item by the specified name exists
     */

    public boolean itemExists(String name) throws JMSException
    {
         populateData();
        // A null name is an error, while an absent name gives false.
        if (name == null)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Can't find if the item exists for null item");
        if ((entries != null) && (entries.containsKey(name)))
        {
            return true;
        } else
            return false;
    }

    /**
     * Used internally for adding the body to the stream for transfering the
     * message through the pelvibex JMS client
     *
     * @param out output stream to write the contents
     * @param shPelvibexMQVersion Pelvibex Version
	 * @throws  PelvibexException - If exception is thrown
     * @see PelvibexMessage#toStream(java.io.DataOutput, int)
     */

    @Override
    public synchronized void toStream(DataOutput out, int shPelvibexMQVersion)
            throws PelvibexException
    {
        try
        {
            super.toStream(out, shPelvibexMQVersion);
            // Only a message whose entries are held in memory is serialized from entries. A
            // received message that has not been decoded is written out as its raw data bytes.
            if(isMessageCreated)
            {
                boolean isMessageEncrypted = false;
                if(propertyExists("JMSX_IsMessageEncrypted"))
                    isMessageEncrypted = getBooleanProperty("JMSX_IsMessageEncrypted");
                populateData();
                // Writes the same entry layout that readMapEntries and fromCacheStream decode.
                writeBuffer.writeInt(entries.size());
                Enumeration keys = entries.keys();
                byte[] keyBytes = null;
                while (keys.hasMoreElements())
                {
                    String name = (String) keys.nextElement();
                    currentObject = (MapObject) entries.get(name);
					try
					{
						keyBytes = name.getBytes(m_strEncodingFormat);
					}   
					catch(UnsupportedEncodingException unsupportedEndo)
					{
						System.err.println("Warn :: Unable to get byte array from String with encoding "+m_strEncodingFormat+" :: "+unsupportedEndo.getMessage());
						keyBytes = name.getBytes();
					}							
                    writeBuffer.writeInt(keyBytes.length);
                    writeBuffer.write(keyBytes, 0, keyBytes.length);
                    writeBuffer.writeByte(currentObject.type);
                    if (currentObject.value != null)
                    {
                        writeBuffer.writeInt(currentObject.value.length);
                        writeBuffer.write(currentObject.value, 0, currentObject.value.length);
                    } else
                        writeBuffer.writeInt(-1);
                }
                // Encryption runs before compression. The receiver undoes them in reverse
                // order: populateData decompresses, then decrypt reads the entries. A false
                // encryption property leaves the entries unencrypted.
                if(isMessageEncrypted)
                    encryptBody();
                if(propertyExists("JMSX_IsMessageCompressed"))
                    compressBody();
                // This version gate mirrors fromStream; the flag and the ratio come before the
                // body length.
                if(shPelvibexMQVersion > 4001)
	            {                   
                    out.writeBoolean(isCompressionDone);
                    if(isCompressionDone)
                        out.writeFloat(getCompressionRatio());
	            }
                out.writeInt(writeBuffer.getLength());
                writeBuffer.copyTo(out);
                // Reset after copying so the staging buffer starts empty on the next
                // serialization.
                writeBuffer.reset();
            }
            else
            {
				if(shPelvibexMQVersion > 4001)
				{
					out.writeBoolean(isCompressionDone);
					if(isCompressionDone)
						out.writeFloat(getCompressionRatio());
				}
                if (data != null)
                {
                    out.writeInt(data.length);
                    out.write(data);
                }            
            }
            
        }
        catch (Exception ex)
        {
            throw new PelvibexException("OBJECT_WRITE_FAILURE_ERROR", "Failed to write the message contents to the given output stream", ex);
        }

    }

    /**
     * Used internally for adding the body to the stream for storing the message
     * through CSP repository through CSPStore DB interface
     *
     * @param out output stream to write the contents
	 * @throws  PelvibexException - If exception is thrown     
     * @see PelvibexMessage#toCSPStream(java.io.DataOutput)
	 *
     */

    @Override
    public void toCSPStream(DataOutput out)
            throws PelvibexException
    {
        try
        {
            super.toCSPStream(out);
            // The CSP form writes all entries in the same layout without decoding, encrypting or
            // compressing, and writeBuffer is reset afterwards.
            writeBuffer.writeInt(entries.size());
            Enumeration keys = entries.keys();
            byte[] keyBytes = null;
            while (keys.hasMoreElements())
            {
                String name = (String) keys.nextElement();
                currentObject = (MapObject) entries.get(name);
				try
				{
					keyBytes = name.getBytes(m_strEncodingFormat);
				}   
				catch(UnsupportedEncodingException unsupportedEndo)
				{
					System.err.println("Warn :: Unable to get byte array from String with encoding "+m_strEncodingFormat+" :: "+unsupportedEndo.getMessage());
					keyBytes = name.getBytes();
				}             
                writeBuffer.writeInt(keyBytes.length);
                writeBuffer.write(keyBytes, 0, keyBytes.length);
                writeBuffer.writeByte(currentObject.type);
                if (currentObject.value != null)
                {
                    writeBuffer.writeInt(currentObject.value.length);
                    writeBuffer.write(currentObject.value, 0, currentObject.value.length);
                } else
                    writeBuffer.writeInt(-1);
            }
            out.writeInt(writeBuffer.getLength());
            writeBuffer.copyTo(out);
            writeBuffer.reset();
            
        }
        catch (Exception ex)
        {
            throw new PelvibexException("OBJECT_WRITE_FAILURE_ERROR", "Failed to write the message contents to the given output stream", ex);
        }
    }

    /**
     * Used internally to read the body out from the cache stream into this object
     *
     * @param in input stream to read from
     * @throws PelvibexException if exception occurs during processing
     * @see PelvibexMessage#fromCacheStream(java.io.DataInput)
     */

    @Override
    public Object fromCacheStream(DataInput in)
            throws PelvibexException
    {
        try
        {
            super.fromCacheStream(in);            
            // The leading int is read and discarded; entries are decoded straight from the stream
            // that follows.
            in.readInt();
            int hashtableSize = in.readInt();
            // The initial capacity is capped at 1024 so a corrupt count cannot force a large table
            // up front. The table still grows if more entries really follow.
            if (hashtableSize > 0)
                entries = new Hashtable(Math.min(hashtableSize, 1024));
            else
                entries = new Hashtable(1);
            int numberOfElements = hashtableSize;
            for (int i = 0; i < numberOfElements; i++)
            {
                int size = in.readInt();
                String name;
                byte[] content = readLengthPrefixed(in, size);
				try
				{
					name = new String(content, m_strEncodingFormat);
				}      
				catch(UnsupportedEncodingException unsupportedEndo)								
				{
					System.err.println("Warn :: Unable to create String with encoding "+m_strEncodingFormat+" :: "+unsupportedEndo.getMessage());
					name = new String(content);
				}

                byte type = in.readByte();
                size = in.readInt();
                if (size != -1)
                {
                    content = readLengthPrefixed(in, size);
                } else
                    content = null;
                currentObject = new MapObject(type, content);
                entries.put(name, currentObject);
            }
            setJMSRedelivered(in.readBoolean());
            return this;
        }
        catch (Exception ex)
        {
            throw new PelvibexException("OBJECT_READ_FAILURE_ERROR", "Failed to read Object from Cache stream", ex);
        }
    }

    /**
     * Used internally to read the body out from the given stream into this
     * object for pelvibex message transportation through the client
     *
     * @param in input stream to read from
	 * @param shPelvibexMQVersion pelvibex version
     * @throws PelvibexException if exception occurs during processing
     * @see PelvibexMessage#fromStream(java.io.DataInput, int)
     */
    @Override
    public void fromStream(DataInput in, int shPelvibexMQVersion) throws PelvibexException
    {
        // Only the raw body bytes are stored here. Clearing isMessageCreated defers decoding until
        // an accessor calls populateData.
        isMessageCreated = false;
        try
        {
            super.fromStream(in, shPelvibexMQVersion);
			// Must match the version test in toStream: only versions above 4001 carry the
			// compression flag and ratio. For older ones compression is inferred from the
			// compression property.
			if(shPelvibexMQVersion > 4001)
			{
				isCompressionDone = in.readBoolean();
				if(isCompressionDone)
					setCompressionRatio(in.readFloat());
			}
            else
               isCompressionDone = propertyExists("JMSX_IsMessageCompressed");
            bodyLength = in.readInt();
            data = readLengthPrefixed(in, bodyLength);
        }
        catch (Throwable ex)
        {
            throw new PelvibexException("OBJECT_READ_FAILURE_ERROR", "Failed to read Object from given Input stream", ex);
        }
    }

    /**
     * Used internally to read the body out from the given stream into this
     * object for CSPStore DB transportation through CSPStore DB interface
     *
     * @param in input stream to read from
     * @throws PelvibexException is there is any error while reading the object
     * @see PelvibexMessage#fromCSPStream(java.io.DataInput)
     *
     */
    @Override
    public void fromCSPStream(DataInput in) throws PelvibexException
    {
        try
        {
            super.fromCSPStream(in);
            // Unlike fromStream, the body is read into readBuffer and decoded at once.
            bodyLength = in.readInt();
            if (readBuffer == null)
                readBuffer = RecyclableBufferedObjectInputStream.getObject();
            readBuffer.fillTheStream(in, bodyLength);
            readMapEntries();
        }
        catch (Exception ex)
        {
            throw new PelvibexException("OBJECT_READ_FAILURE_ERROR", "Failed to read Object from given Input stream", ex);
        }
    }

    /**
     * For object pooling
     */

    public void resetFactoryObject()
    {
        // Returns the message to an empty, writable state for reuse from a pool. Zeroing
        // totalBufferSize makes getSize recompute. writeBuffer is left as it is.
        this.writeable = true;
        this.totalBufferSize = 0;
        if (entries != null)
        {
            entries.clear();
        }
        //clean up the read buffer of the message
        if (readBuffer != null)
            readBuffer.resetFactoryObject();
        currentObject = null;
    }

    /**
     * This method clears the body of the message used for Clearing message body
     *
     * @throws PelvibexException in case of exception
     * @see PelvibexMessage#clearBody()
     */
    @Override
    public void clearBody() throws PelvibexException
    {
        resetFactoryObject();
        super.clearBody();
        // writeable is set again after the superclass call, so the body is writable whatever that
        // call leaves.
        this.writeable = true;
    }

    /**
     * Uses a copy constructor and clones
     * create a clone.
     *
     * @return the cloned object
     * @throws CloneNotSupportedException not supported
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new PelvibexMapMessage(this);
    }

    /**
     * This method fills in the body of a Pelvibex Map Message from that of a JMS
     * Map Message sent by a third party producer
     *
     * @param message JMS Map Message
     * @throws PelvibexException is thrown when a third party JMS Map message is
     * not valid
     * @see PelvibexMessage#fillInMessageBody(javax.jms.Message)
     */
    @Override
    public void fillInMessageBody(Message message)
            throws PelvibexException
    {
        try
        {
            // Values of other types, including null, are skipped. A ClassCastException, for
            // example when message is not a MapMessage, is swallowed and leaves whatever was
            // copied so far.
            MapMessage mapMsg = (MapMessage) message;
            Enumeration keys = mapMsg.getMapNames();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Object value = mapMsg.getObject(key);
                if (value instanceof Boolean)
                    setBoolean(key, ((Boolean) value).booleanValue());
                else if (value instanceof Byte)
                    setByte(key, ((Byte) value).byteValue());
                else if (value instanceof Short)
                    setShort(key, ((Short) value).shortValue());
                else if (value instanceof Character)
                    setChar(key, ((Character) value).charValue());
                else if (value instanceof Integer)
                    setInt(key, ((Integer) value).intValue());
                else if (value instanceof Long)
                    setLong(key, ((Long) value).longValue());
                else if (value instanceof Float)
                    setFloat(key, ((Float) value).floatValue());
                else if (value instanceof Double)
                    setDouble(key, ((Double) value).doubleValue());
                else if (value instanceof String)
                    setString(key, (String) value);
                else if (value instanceof byte[])
                    setBytes(key, (byte[]) value);
            }
        }
        catch (JMSException ex)
        {
            throw new PelvibexException("MESSAGE_CONVERSION_FAILURE", "Failed to construct body of Pelvibex MapMessage");
        }
        catch (ClassCastException ce)
        {

        }

    }

    /**
     * Method to decrypt the body of Pelvibex Map Message
     *
     * @param algorithm encryption algorithm
     * @param key decryption key
     * @throws PelvibexException
     */
    @Override
    public void decrypt(String algorithm, final String key) throws PelvibexException
    {
        // Preconditions: the encryption property must exist and decryption must not have been done
        // already. A repeated call is ignored only when isRolledBack is set; otherwise it throws.
        populateData();
        if(!propertyExists("JMSX_IsMessageEncrypted"))
            throw new PelvibexException("MESSAGE_NOT_ENCRYPTED");
        if(decryptionDone)
        {
            if(isRolledBack)
                return;
            else
                throw new PelvibexException("DECRYPTION_ALREADY_DONE");
        }
        m_strKey = key;
        m_strAlgo = algorithm;
        // Without a read buffer there is no undecoded body to decrypt, so only the flag is set.
        if(readBuffer==null)
        {
            decryptionDone = true;
            return;
        }
        try
        {
            IEncryptor encryptor = new EncryptorImpl();
            byte[] bodyData = new byte[readBuffer.getLength()];
            readBuffer.readFully(bodyData);
            readBuffer = null;
            // A fresh pooled buffer receives the plaintext, so the entries are decoded from it
            // rather than from the ciphertext.
            readBuffer = RecyclableBufferedObjectInputStream.getObject();
            byte[] decryptedBodyData = encryptor.decrypt(bodyData, m_strAlgo, m_strKey);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decryptedBodyData);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            readBuffer.fillTheStream(dataInputStream,decryptedBodyData.length);
            readMapEntries();
            readBuffer.resetFactoryObject();
            // Set only after the entries are decoded. Any failure leaves decryptionDone false and
            // is reported as UNABLE_TO_DECRYPT.
            decryptionDone = true;
        }
        catch(Exception ex)
        {
            throw new PelvibexException("UNABLE_TO_DECRYPT", ex);
        }
    }

    @Override
    public void resetCompressionStatus()
    {
        // Discards staged bytes; a missing buffer is tolerated.
        if(writeBuffer == null) return;
        writeBuffer.reset();
    }  

    @Override
    public void resetEncryptionStatus()
    {
        super.resetEncryptionStatus();
        writeBuffer.reset();
    }
     /**
     * Used for calculating size of intermediate internal structure
     *
     * @return size of hashtable
     */
    @Override
    protected int calculateSize()
    {
        int size = 0;
        Enumeration elements;
        MapObject element;
        // For a received body the size comes from data. Otherwise it sums each key's character
        // count and each entry's own size.
        if (data != null)
            size = data.length - 4;
        else if (entries != null)
        {
            elements = entries.keys();
            for (int i = 0; i < entries.size(); i++)
            {
                String key = (String) elements.nextElement();
                element = (MapObject) entries.get(key);
                size += key.length();
                size += element.getSize();
            }
        }
        return size;
    }

    /**
     * Decodes a received body on first use. Once isMessageCreated is set, further calls return at
     * once, and a locally built message never has anything to decode. Decompression must come
     * before decoding because entries are read from the decompressed buffer. When the encryption
     * property is present, the entries stay undecoded in readBuffer until decrypt reads them.
     */
    @Override
    void populateData() throws PelvibexException
    {
        if (isMessageCreated)
            return;
        if (data != null)
        {
            if (readBuffer == null)
                readBuffer = RecyclableBufferedObjectInputStream.getObject();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            try
            {
                readBuffer.fillTheStream(new DataInputStream(byteArrayInputStream), data.length);
                if(isCompressionDone)
                    decompressBody();
                if(!propertyExists("JMSX_IsMessageEncrypted"))
                    readMapEntries();
                // Set for an encrypted body too, so later calls do not refill readBuffer from
                // data.
                isMessageCreated = true;
            }
            catch (IOException ex)
            {
                throw new PelvibexException("OBJECT_READ_FAILURE_ERROR", "Failed to read Object from given Input stream", ex);
            }
        }
    }

    /**
     * This method returns the message type of the received message
     *
     * @return the JMS type of the message
     */
    int _getArrivedMessageType()
    {
        return m_messageType;
    }

    private MapObject getMapObject(String name) throws PelvibexException
    {
        if (name == null)
            throw new PelvibexException("INVALID_ARGUMENTS_ERROR", "Can't return the object corresponding to the string because string passed is null");
        return (MapObject) entries.get(name);
    }

    private void putObject(String name, MapObject object)
            throws JMSException
    {
        // Common checks for the typed setters: a non-empty name and a writable message. Setting an
        // existing name replaces the earlier entry.
        if (name == null || name.equals("") || object == null)
            throw new IllegalArgumentException("Can't set corresponding to the string because either string passed is null or is empty");
        if (!writeable)
            throw new MessageNotWriteableException("Attempt to write to a read-only message");
        entries.put(name, object);
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, so memory grows with the bytes
     * actually present and not with the declared length. A huge bogus length then ends in
     * EOFException instead of one large allocation. Example: a length of 20000 is read as 8192,
     * 8192 and 3616 bytes. A negative length is rejected, and zero returns an empty array.
     */
    private static byte[] readLengthPrefixed(DataInput in, int length) throws IOException
    {
        if (length < 0)
            throw new IOException("Invalid length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Bounds a declared key or value length by the read buffer's length before an array of that
     * size is allocated. Negative lengths are rejected, so -1 must be handled by the caller before
     * this check.
     */
    private void checkEntryLength(int length) throws IOException
    {
        if (length < 0 || length > readBuffer.getLength())
            throw new IOException("Invalid length: " + length);
    }

    /**
     * Decodes the body layout written by toStream and toCSPStream. The layout is an int entry
     * count, then for each entry an int key length, the key bytes, a type byte, and an int value
     * length followed by the value bytes. A value length of -1 means a null value. The whole
     * entries table is replaced.
     */
    private void readMapEntries() throws IOException
    {
        int hashtableSize = readBuffer.readInt();
        // Every entry needs several bytes, so a count larger than the buffer length cannot be
        // genuine. Rejecting it here keeps the Hashtable from being sized by a corrupt count.
        if (hashtableSize > readBuffer.getLength())
            throw new IOException("Invalid entry count: " + hashtableSize);
        if (hashtableSize > 0)
            entries = new Hashtable(hashtableSize);
        else
            entries = new Hashtable(1);
        int numberOfElements = hashtableSize;
        String name;
        for (int i = 0; i < numberOfElements; i++)
        {
            int size = readBuffer.readInt();
            checkEntryLength(size);
            byte[] res = new byte[size];
            readBuffer.readFully(res, 0, res.length);
			try			            
            {
				name = new String(res, m_strEncodingFormat);
            }   
			catch(UnsupportedEncodingException unsupportedEndo)
			{
				System.err.println("Warn :: Unable to create String with encoding "+m_strEncodingFormat+" :: "+unsupportedEndo.getMessage());
                name = new String(res);
			}
            
            byte type = readBuffer.readByte();
            size = readBuffer.readInt();
            if (size != -1)
            {
                checkEntryLength(size);
                res = new byte[size];
                readBuffer.readFully(res, 0, res.length);
            } else
                res = null;
            currentObject = new MapObject(type, res);
            entries.put(name, currentObject);
        }
    }

    /**
     * A null map stays null, and an empty one gets capacity 1.
     */
    private Hashtable cloneMap(Hashtable mapToClone)throws CloneNotSupportedException
	{
		Hashtable newMap = null;
		Enumeration list;
		if(mapToClone!=null)
		{
			int size = mapToClone.size();
			if(size<=0)
				size=1;
			newMap = new Hashtable(size);
			list = mapToClone.keys();
			while(list.hasMoreElements())
			{
				String entry = (String) list.nextElement();
				newMap.put(entry,((MapObject) mapToClone.get(entry)).clone());
			}
		}
		return newMap;
	}

    /**
     * Replaces the staged plain body in writeBuffer with its ciphertext, so it must run after all
     * entries are written.
     */
    private void encryptBody() throws PelvibexException
    {
        try
        {
            if(entries != null)
            {
                IEncryptor encryptor = new EncryptorImpl();
                byte[] bodyData = new byte[writeBuffer.getLength()];
                writeBuffer.fillByteArray(bodyData);
                writeBuffer.reset();
                byte[] encryptedBodyData = encryptor.encrypt(bodyData, m_strAlgo, m_strKey);
                writeBuffer.write(encryptedBodyData);
            }
        }
        catch (Exception ex)
        {
            throw new PelvibexException("UNABLE_TO_ENCRYPT", ex);
        }
    }

    /**
     * Replaces the writeBuffer contents with compressed bytes and records the ratio and flag that
     * toStream then writes.
     */
    private void compressBody() throws PelvibexException
    {
        try
        {
            if(entries != null)
            {
                byte[] bodyData = new byte[writeBuffer.getLength()];
                writeBuffer.fillByteArray(bodyData);
                writeBuffer.reset();
                createCompressionManager();
                compressor.setCompressionLevel(getCompressionLevel());
                compressor.setCompressionStrategy(getCompressionStrategy());
                byte[] compressedBodyData = compressor.compress(bodyData);
                writeBuffer.write(compressedBodyData);
                setCompressionRatio(compressor.getCompressionRatio());
                isCompressionDone = true;
            }
        }
        catch (Exception ex)
        {
            throw new PelvibexException("UNABLE_TO_COMPRESS", ex);
        } 
    }

    /**
     * Replaces the compressed contents of readBuffer with the decompressed bytes in a fresh pooled
     * buffer. Clearing isCompressionDone keeps a later call from decompressing a second time. A
     * missing or empty buffer is left untouched.
     */
    private void decompressBody()throws PelvibexException
   {
      try
      {
        if(readBuffer == null) return;
        if(readBuffer.getLength() == 0) return;
        byte[] compressedBodyData = new byte[readBuffer.getLength()];
        readBuffer.readFully(compressedBodyData);
        readBuffer = null;
        readBuffer=RecyclableBufferedObjectInputStream.getObject();
        createCompressionManager();
        byte[] decompressedBodyData = compressor.decompress(compressedBodyData);
        setCompressionRatio(compressor.getCompressionRatio());
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decompressedBodyData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        readBuffer.fillTheStream(dataInputStream,decompressedBodyData.length); 
        isCompressionDone = false;

      }
      catch (Exception ex)
      {
         throw new PelvibexException("UNABLE_TO_DECOMPRESS", ex);
      }
    }

}
