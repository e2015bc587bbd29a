/*
 * Keeps XAQueueConnectionFactory entries in the order they were added and renders them as one XML
 * block. Entries come in through addXAQueueConnectionFactory and go out through an enumeration, a
 * count, or _toString, which adds to a shared caller buffer.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class XAQueueConnectionFactories {

    private Vector xaQueueConnectionFactories;

    public XAQueueConnectionFactories(){
        xaQueueConnectionFactories = new Vector();
    }

    public Enumeration getXAQueueConnectionFactories(){
        return xaQueueConnectionFactories.elements();
    }

    public int getXAQueueConnectionFactoryCount(){
        return xaQueueConnectionFactories.size();
    }

    public void addXAQueueConnectionFactory(XAQueueConnectionFactory xaf){
        xaQueueConnectionFactories.addElement(xaf);
    }

    /**
     * The entries are written in the order they were added, each by its own toString, between one
     * pair of enclosing tags. An empty list still writes both tags.
     */
    void _toString(StringBuffer buffer){
        buffer.append("\n\t<XAQueueConnectionFactories>");

		XAQueueConnectionFactory xqcf;
		for(Enumeration en= xaQueueConnectionFactories.elements(); en.hasMoreElements();){
			xqcf = (XAQueueConnectionFactory) en.nextElement();
            buffer.append(xqcf.toString());
        }

        buffer.append("\n\t</XAQueueConnectionFactories>");
    }


}
