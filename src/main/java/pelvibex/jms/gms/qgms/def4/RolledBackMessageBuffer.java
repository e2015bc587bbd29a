package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLoggerFactory;

import java.util.Enumeration;

/**
 * Holds the ids of rolled back messages, kept in ascending order by the sorted list that every
 * call delegates to.
 */
class RolledBackMessageBuffer
{

    private IPelvibexLoggerFactory loggerFactory;

    private PelvibexSortedList sortedList;

    public RolledBackMessageBuffer()
    {
        sortedList = new PelvibexSortedList();
    }

    public void setLogger(IPelvibexLoggerFactory loggerFactory)
        throws PelvibexException
    {
        this.loggerFactory = loggerFactory;
        // The same factory is handed to the sorted list, so it must be set before create().
        sortedList.setLogger(this.loggerFactory);
    }

    public void create()
        throws PelvibexException
    {
        // create() throws unless setLogger was called earlier with a non-null factory.
        checkDepenedency();
    }

    public void destroy()
        throws PelvibexException
    {

    }

    /**
     * Returns enumration of ids of rolled back messages.
     * The list is sorted. The lowest ids are at the begginging of the list
     * @return Enumeration
     */
    public Enumeration elements()
    {
        return sortedList.elements();
    }

    /**
     * Returns the lowest value which is between lowerLimit and HigherLimit
     * @return long
     */

    public long lowestValueBetween(long lowerLimit, long higherLimit)
    {
        return sortedList.lowestValueBetween(lowerLimit, higherLimit);
    }

    /**
     * Indicates whether the given value is contained in the list of rolledback messages
     * @param val long
     * @return boolean
     */
    public boolean containsValue(long val)
    {
        return sortedList.containsValue(val);
    }

    protected void checkDepenedency()
        throws PelvibexException
    {
        if(loggerFactory == null)
        {
            throw new PelvibexException(RolledBackMessageBuffer.class, "RolledBackMessageBuffer.checkDependency.toBeFilled0");
        }
    }

    /**
     * Returns the size of the buffer
     * @return int Size of the buffer
     */
    int getSize()
    {
        return sortedList.getLength();
    }

    /**
     * Adds a message Id to the buffer
     * @param msgId long
     * @return boolean
     */
    boolean push(long msgId)
    {
        // Always reports success; the id is boxed and inserted at its sorted position.
        sortedList.push(new Long(msgId));
        return true;
    }

    /**
     * Removes a message Id from the buffer
     * @param msgId long
     */
    void remove(long msgId)
    {
        // Matches by Long.equals on the value and removes the first equal entry only.
        sortedList.remove(new Long(msgId));
    }

    /**
     * Removes all message ids in the buffer
     */
    void clear()
    {
        sortedList.clear();
    }
}
