/*
 * Gives each value type a message can carry a one-byte index from 0 to 11, with 12 as Invalid, and
 * pairs ten of those types with their Class objects.
 */
package pelvibex.jms.services.msg;

public interface BasicClassTypes 
{
    public static final byte ByteIndex = 0;
    public static final byte ShortIndex = 1;
    public static final byte IntIndex = 2;
    public static final byte FloatIndex =3;
    public static final byte DoubleIndex = 4;
    public static final byte LongIndex = 5;
    public static final byte ByteArrayIndex = 6;
    public static final byte StringIndex = 7;
    public static final byte BoolIndex = 8;
    public static final byte NullObjIndex = 9;
    public static final byte CharIndex = 10;
    public static final byte AnySerializableIndex = 11;
    /**
     * Invalid (12) lies outside the minPropertyType..maxPropertyType range of 0 to 11, so a range
     * check rejects it.
     */
    public static final byte Invalid = 12;
    public  static final byte minPropertyType = 0;
    public static final byte maxPropertyType = 11;
    /**
     * Each Class is taken from a throwaway instance, so it is the wrapper class, for example
     * Byte.class rather than byte.class.
     */
    public static final Class BYTE_TYPE = new Byte((byte)0).getClass();
    public static final Class SHORT_TYPE = new Short((short)0).getClass();
    public static final Class INT_TYPE = new Integer(0).getClass();
    public static final Class FLOAT_TYPE = new Float(0.0f).getClass();
    public static final Class DOUBLE_TYPE = new Double(0.0).getClass();
    public static final Class LONG_TYPE = new Long(0l).getClass();
    public static final Class BYTE_ARRAY_TYPE = new byte[1].getClass();
    public static final Class STRING_TYPE = new String().getClass();
    public static final Class BOOL_TYPE = new Boolean(true).getClass();
    public static final Class CHAR_TYPE = new Character('q').getClass();
}
