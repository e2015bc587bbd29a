package pelvibex.jms.util;

import java.util.Enumeration;

/**
 * List that can split off its leading elements.
 */
public class PelvibexSplitList extends PelvibexListImpl
{
    public PelvibexSplitList()
    {
    }

    /**
     * Removes the elements from the head up to and including the first one equal to the given
     * object, and returns them in a new list in the same order.
     *
     * @return the removed elements, or null if no element equals the object
     */
    public synchronized IPelvibexList split(Object o)
    {
        boolean found = false;
        Enumeration en = elements();
        while (en.hasMoreElements())
        {
            Object data = en.nextElement();
            if ((data == null) ? (o == null) : data.equals(o))
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            return null;
        }
        IPelvibexList result = new PelvibexListImpl();
        while (true)
        {
            Object data = popFront();
            result.pushBack(data);
            if ((data == null) ? (o == null) : data.equals(o))
            {
                return result;
            }
        }
    }
}
