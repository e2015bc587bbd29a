/*
 * Keeps XAConnectionFactory entries in the order they were added and writes them out as an XML
 * fragment. Callers add entries, then read them back as an enumeration or a count, and _toString
 * nests each entry's own toString output inside one enclosing element.
 */
package pelvibex.jms.nm.xml.config;

import java.util.Enumeration;
import java.util.Vector;

public class XAConnectionFactories {

    private Vector xaConnectionFactories;

    public XAConnectionFactories(){
        xaConnectionFactories = new Vector();
    }

    public Enumeration getXAConnectionFactories(){
        return xaConnectionFactories.elements();
    }

    public int getXAConnectionFactoryCount(){
        return xaConnectionFactories.size();
    }

    public void addXAConnectionFactory(XAConnectionFactory xaf){
        xaConnectionFactories.addElement(xaf);
    }

    /**
     * Appends to the buffer the caller passes in rather than returning a string. With no entries,
     * only the opening and closing tags are written, one tab deep; the entries indent themselves
     * two tabs deep.
     */
    void _toString(StringBuffer buffer){
        buffer.append("\n\t<XAConnectionFactories>");

        XAConnectionFactory xaf;
		for(Enumeration en= xaConnectionFactories.elements(); en.hasMoreElements();){
			xaf = (XAConnectionFactory) en.nextElement();
            buffer.append(xaf.toString());
        }
        buffer.append("\n\t</XAConnectionFactories>");
    }


}
