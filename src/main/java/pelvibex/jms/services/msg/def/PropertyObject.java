/*
 * Stores one message property as a type code and its raw bytes, and renders it as text by choosing
 * the Converter read that matches the type. Cloning gives the copy its own byte array.
 */
package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.DefaultServerConfiguration;
import pelvibex.jms.services.msg.BasicClassTypes;
import pelvibex.jms.util.Converter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

class PropertyObject implements Cloneable, Serializable {
    byte type = 0;
    byte[] value = null;

    PropertyObject(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public Object clone() throws
            CloneNotSupportedException {
        PropertyObject go = (PropertyObject) super.clone();
        go.type = this.type;
        go.value = new byte[value.length];
        System.arraycopy(value, 0, go.value, 0, value.length);
        return go;
    }

    public String toString() {
        return toString(DefaultServerConfiguration.SYSTEM_ENCODING_FORMAT_DEF);
    }

    /**
     * Strings use the given encoding and fall back to the default charset with a warning. Booleans
     * and the numeric types are converted and then concatenated to text, and any other type code
     * yields NA. A failed conversion, such as an empty value for a byte, prints a warning and
     * returns null.
     */
    public String toString(String sEncoding) {
        try {
            if (type == BasicClassTypes.BoolIndex) {
                return toBool() + "";
            } else if (type == BasicClassTypes.StringIndex) {
                try {
                    return new String(value, sEncoding);
                } catch (UnsupportedEncodingException e) {
                    System.err.println("Warn :: Unable to create String with encoding " + sEncoding + " :: " + e.getMessage());
                    return new String(value);
                }
            } else if (type == BasicClassTypes.IntIndex) {
                return toInt() + "";
            } else if (type == BasicClassTypes.ByteIndex) {
                return toByte() + "";
            } else if (type == BasicClassTypes.LongIndex) {
                return toLong() + "";
            } else if (type == BasicClassTypes.DoubleIndex) {
                return toDouble() + "";
            } else if (type == BasicClassTypes.ShortIndex) {
                return toShort() + "";
            } else if (type == BasicClassTypes.FloatIndex) {
                return toFloat() + "";
            } else
                return "NA";
        } catch (Exception ex) {
            System.err.println("Warn :: Unable to convert property value of type " + type + " to String :: " + ex);
            return null;
        }
    }

    byte getType() {
        return type;
    }

    /**
     * One more than the value length, or 1 when value is null, so a 4-byte value reports 5.
     */
    int getSize() {
        int result = 1;
        if (value != null) return (value.length + 1);
        return result;
    }

    boolean toBool() {
        return Converter.bytesToBoolean(value, 0);
    }

    /**
     * Only the first byte is used, so an empty array throws.
     */
    byte toByte() {
        return value[0];
    }

    short toShort() {
        return Converter.bytesToShort(value, 0);
    }

    int toInt() {
        return Converter.bytesToInt(value, 0);
    }

    long toLong() {
        return Converter.bytesToLong(value, 0);
    }

    float toFloat() {
        return Converter.bytesToFloat(value, 0);
    }

    double toDouble() {
        return Converter.bytesToDouble(value, 0);
    }

}
