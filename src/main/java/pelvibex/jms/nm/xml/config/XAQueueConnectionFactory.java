package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One XA queue connection factory entry: an upper-cased name, an optional description and a
 * parameter table written out as child elements.
 */
public class XAQueueConnectionFactory {

	/**
     * The name this xaconnection factory is bound to
     */
    private String name;

    /**
    * description
    */
    private String description;

    /**
    * Hashtable to hold the parameters
    */
    Hashtable m_configParams;

    /**
     * returns the name of the connectionfactory
     */
    public String getName() {
        return name;    }

    /**
    * returns the Description
    */
    public String getDescription() {
        return description;}

    /**
    * returns the Hashtable of parameters
    */
    public Hashtable getFactoryMetadataParams(){
        return m_configParams;}

    /**
     * Sets the name of the XAConnection Factory
     */
    public void setName(String name) {
        // The name is kept upper-cased, so getName never returns the caller's original case; a
        // null name throws NullPointerException here.
        this.name = name.toUpperCase();}

    /**
     * Sets the description of the XAConnection Factory
     */
    public void setDescription(String description) {
        this.description = description;}

    /**
     * Sets the Hashtable of parameters used in PelvibexXAQueueConnectionFactory
     */
    public void setFactoryMetadataParams(Hashtable    xacfparams){
        // The table is kept by reference, so later changes made through it show up in toString.
        m_configParams = xacfparams;    }



    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\t\t<XAQueueConnectionFactory>");
        buffer.append("\n\t\t\t<Name>");
        buffer.append(name);
        buffer.append("</Name>");

        if(description != null){
            buffer.append("\n\t\t\t<Description>");
            buffer.append(XAConnectionFactory.escapeXml(description));
            buffer.append("</Description>");
        }

        String key;
        String value;

        // The table must be set before toString, or this throws NullPointerException; keys and
        // values must be Strings. Hashtable key order is not fixed, so element order can vary.
        for(Enumeration iterator = m_configParams.keys(); iterator.hasMoreElements();){
            key = (String) iterator.nextElement();
            value = (String) m_configParams.get(key);
            if(value != null){
                buffer.append("\n\t\t\t<"+key+">");
                buffer.append(XAConnectionFactory.escapeXml(value));
                buffer.append("</"+key+">");
            }
        }


        buffer.append("\n\t\t</XAQueueConnectionFactory>");

        return buffer.toString();
    }


}
