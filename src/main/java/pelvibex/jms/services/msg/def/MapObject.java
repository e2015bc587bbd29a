/*
 * Holds one typed map entry as a type code plus raw bytes. It turns those bytes back into Java
 * values with Converter reads from offset zero, or into text with a chosen encoding. Cloning gives
 * the copy its own byte array instead of sharing the original's.
 */
package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.DefaultServerConfiguration;
import pelvibex.jms.services.msg.BasicClassTypes;
import pelvibex.jms.util.Converter;

import java.io.UnsupportedEncodingException;

class MapObject implements Cloneable {
    byte type;
    byte[] value;

    /**
     * Keeps the caller's array itself rather than a copy, so later writes to that array show
     * through this entry.
     */
    MapObject(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Copies length bytes starting at offset into a new array, so the entry no longer depends on
     * the source buffer; an out-of-range offset or length makes arraycopy throw.
     */
    MapObject(byte type, byte[] source, int offset, int length) {
        this.type = type;
        this.value = new byte[length];
        System.arraycopy(source, offset, value, 0, length);
    }

    public Object clone() throws CloneNotSupportedException {
        MapObject go = (MapObject) super.clone();
        go.type = this.type;
        if (this.value != null) {
            go.value = new byte[this.value.length];
            System.arraycopy(this.value, 0, go.value, 0, this.value.length);
        }
        return go;
    }

    public String toString() {
        return toString(DefaultServerConfiguration.SYSTEM_ENCODING_FORMAT_DEF);
    }

    /**
     * Only the string type is decoded with the given encoding, and every other type uses the
     * platform default charset. An unknown encoding prints a warning and falls back to the
     * default, and any other exception, such as one from a null value, returns null.
     */
    public String toString(String strEncoding) {
        try {
            // type 7 holds a string, decoded with the given encoding
            if (type == BasicClassTypes.StringIndex){
                return new String(value, strEncoding);
            }
            return new String(value);
        } catch (UnsupportedEncodingException e) {
            System.err.println("Warn :: Unable to create String with encoding " + strEncoding + " :: " + e.getMessage());
            return new String(value);
        } catch (Exception ex) {
            return null;
        }
    }

    byte getType() {
        return type;
    }

    /**
     * One more than the value length, so a 4-byte value reports 5 and a null value reports 1.
     */
    int getSize() {
        int result = 1;
        if (value != null) result = value.length + 1;
        return result;
    }

    boolean toBool() {
        return Converter.bytesToBoolean(value, 0);
    }

    /**
     * Reads only the first byte, so an empty array throws.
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

    char toChar() {
        return Converter.bytesToChar(value, 0);
    }
}
