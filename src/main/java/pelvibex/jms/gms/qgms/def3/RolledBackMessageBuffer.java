package pelvibex.jms.gms.qgms.def3;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLoggerFactory;
import pelvibex.jms.gms.qgms.def4.PelvibexSortedList;

import java.util.Enumeration;

/**
 * @exclude
 */

class RolledBackMessageBuffer
{
    /**
     * Holds long values boxed as Long. All ordering and lookup is done by PelvibexSortedList.
     */
    private final PelvibexSortedList sortedList;

    /**
     * class constructor
     */
    public RolledBackMessageBuffer()
    {
        sortedList = new PelvibexSortedList();
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory) throws PelvibexException
    {
        sortedList.setLogger(loggerFactory);
    }

    /**
     * does nothing
     */
    public void create() throws PelvibexException
    {
    }

    /**
     * does nothing
     */
    public void destroy()
    {
    }

    /**
     * returns the enumerated list of elements stored in the sorted list
     *
     * @return Enumeration
     */
    public Enumeration elements()
    {
        return sortedList.elements();
    }

    /**
     * gives the lowest value amongst all the values in the given range
     */
    public long lowestValueBetween(long l, long u)
    {
        return sortedList.lowestValueBetween(l, u);
    }

    /**
     * checks if the given value is present in the list
     */

    public boolean containsValue(long newValue)
    {
        return sortedList.containsValue(newValue);
    }

    /**
     * gives the number of elements in the sorted list
     */
    int getSize()
    {
        return sortedList.getLength();
    }

    /**
     * insert the given value in the sorted list
     */
    boolean push(long newValue)
    {
        // Always reports true, whatever the list did with the value.
        sortedList.push(new Long(newValue));
        return true;
    }


    /**
     * remove the given value from the sorted list
     */
    void remove(long value)
    {
        // Boxed so it matches an entry stored by push.
        sortedList.remove(new Long(value));
    }

    /**
     * clear the contents of the sorted list
     */
    void clear()
    {
        sortedList.clear();
    }

}
