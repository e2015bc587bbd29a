/*
 * Keeps XATopicConnectionFactory entries in the order they were added and renders them as XML.
 * Each entry knows its own markup, and _toString only places the entries between one enclosing
 * pair of tags in a buffer the caller owns.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class XATopicConnectionFactories {

    private Vector xaTopicConnectionFactories;

    public XATopicConnectionFactories(){
        xaTopicConnectionFactories = new Vector();
    }

    public Enumeration getXATopicConnectionFactories(){
        return xaTopicConnectionFactories.elements();
    }

    public int getXATopicConnectionFactoryCount(){
        return xaTopicConnectionFactories.size();
    }

    public void addXATopicConnectionFactory(XATopicConnectionFactory xaf){
        xaTopicConnectionFactories.addElement(xaf);
    }

    /**
     * Each entry's toString starts with a newline and two tabs, so nested entries sit one level
     * below the one-tab enclosing tags written here. With an empty list, only those two tags are
     * written.
     */
    void _toString(StringBuffer buffer){
        buffer.append("\n\t<XATopicConnectionFactories>");

        XATopicConnectionFactory xctcf;
	for(Enumeration iterator = xaTopicConnectionFactories.elements(); iterator.hasMoreElements();){
	    xctcf = (XATopicConnectionFactory)iterator.nextElement();
            buffer.append(xctcf.toString());
        }

        buffer.append("\n\t</XATopicConnectionFactories>");
    }


}
