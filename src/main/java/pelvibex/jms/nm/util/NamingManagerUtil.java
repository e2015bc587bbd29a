package pelvibex.jms.nm.util;

import pelvibex.jms.md.JMSMetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains utility methods to be used in naming manager implementations.
 */
public class NamingManagerUtil {
    

    /**
     * Merges the two input enumeration of elements and returns the merged enumeration
     * @param enum1 one of the enumeration to be returned
     * @param enum2 one of the enumeration to be returned.
     * @return The merged enumeration
     */
    public static Enumeration elements(Enumeration enum1,Enumeration enum2)
    {
       // here add elements of enum1 and enum2 to vector return the elements of that vector
        Vector vector = new  Vector();

        // Elements of enum1 come first, then those of enum2. Null entries are dropped, and any
        // element that isn't a JMSMetaData throws ClassCastException.
        while(enum1.hasMoreElements())
        {
             JMSMetaData md = (JMSMetaData)enum1.nextElement();
             if (md != null)
                vector.addElement(md);
        }
        while(enum2.hasMoreElements())
        {
            JMSMetaData md = (JMSMetaData)enum2.nextElement();
            if (md != null)
               vector.addElement(md);
        }

       // A new Vector backs the result, so it is a snapshot. Both inputs are consumed, and later
       // changes to their sources don't show in it.
       return vector.elements();
        
    }

    /**
     * Returns all elements in the enumeration it filters certain elements.
     * These elements have specific metadata type specified by the input parameter
     *
     * @param enumeration  the input Enumeration containing elements of various metadata objects
     * @param type  the value of type of metadata it has to filter
     *
     * @return all elemnts in the enumeration having the specified metadata type
     *
     */
    public static Enumeration elements(Enumeration enumeration,byte type)
    {
         //here look at md.getType() if it matches the actual value of type value into
         //Vector and return its elements
        Vector vector = new Vector();
        while(enumeration.hasMoreElements())
        {
            JMSMetaData metaData = (JMSMetaData)enumeration.nextElement();
            // Elements must be non-null here. Output of the merge above already has nulls removed.
            // Input order is kept.
            if(metaData.getType() == type)
               vector.addElement(metaData);

        }

        return vector.elements();



    }
}
