package pelvibex.jms.rdbms;

/**
 * One bind value of a numbered query. Callers put these into a Vector in the order of the query's
 * placeholders; the IDBManager binds each one with the setter matching its type.
 */
public class SQLQueryParameters
{
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_BYTES = 4;

    /** One of the TYPE_ constants; read by the manager when binding. */
    int m_type;
    /** The value, boxed for the numeric types. */
    Object m_value;

    public SQLQueryParameters()
    {
    }

    public void setValueAsInt(int value)
    {
        m_type = TYPE_INT;
        m_value = new Integer(value);
    }

    public void setValueAsLong(long value)
    {
        m_type = TYPE_LONG;
        m_value = new Long(value);
    }

    public void setValueAsString(String value)
    {
        m_type = TYPE_STRING;
        m_value = value;
    }

    public void setValueAsBytes(byte[] value)
    {
        m_type = TYPE_BYTES;
        m_value = value;
    }

    /** One of the TYPE_ constants; read by the manager when binding. */
    public int getType()
    {
        return m_type;
    }

    /** The value, boxed for the numeric types. */
    public Object getValue()
    {
        return m_value;
    }
}
