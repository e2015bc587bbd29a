/*
 * Contract for a queue connection consumer that reads, commits one index or a queue of indexes,
 * and closes.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.IPelvibexQueue;

public interface IQConnectionConsumer
{
    public void read() throws PelvibexException;

    public void commitIndex(IQueueIndex index)throws PelvibexException;
    public void commitIndexList(IPelvibexQueue indexList) throws PelvibexException;
    public void close()throws PelvibexException;

}
