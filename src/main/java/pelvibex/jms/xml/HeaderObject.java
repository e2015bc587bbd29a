/*
 * Holds one header value plus a table of named string attributes; get returns null for an absent
 * name.
 */
package pelvibex.jms.xml;

import java.util.Hashtable;

class HeaderObject
{
    private String value;
    private Hashtable entries = new Hashtable(10, 0.76f);

    public HeaderObject() {}

    public String get(String key)
    {
        return (String) entries.get(key);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void put(String propertyName, String value)
    {
        // An existing entry is replaced, and Hashtable throws NullPointerException on a null name
        // or value.
        entries.put(propertyName, value);
    }
}
