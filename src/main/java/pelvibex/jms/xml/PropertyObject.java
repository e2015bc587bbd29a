/*
 * Holds a property's or map item's type name and text value, both set once at its end tag.
 */
package pelvibex.jms.xml;

class PropertyObject
{
	private String type;
    private String value;


    public PropertyObject(String pType, String pValue)
    {
        type = pType;
        value = pValue;
    }

    public String getType()
	{
		return type;
	}

    public String getValue()
	{
		return value;
	}

}
