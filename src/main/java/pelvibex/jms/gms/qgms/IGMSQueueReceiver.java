package pelvibex.jms.gms.qgms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.selectors.ISelector;
import pelvibex.jms.services.msg.ICommonMessage;

/**
 * A consumer of a queue. readNext hands out the next deliverable message that matches the
 * receiver's selectors; commit removes a delivered message and rollback makes it deliverable again.
 */
public interface IGMSQueueReceiver
{
    public String getReceiverId();

    public void addMessageSelector(ISelector selector);

    public void removeMessageSelector(ISelector selector);

    public Enumeration getMessageSelectors();

    /** The next message for this receiver, or null when there is none. */
    public ICommonMessage readNext(int mode) throws PelvibexException;

    public void commit(int priority, long gmsIndex, boolean flag) throws PelvibexException;

    public boolean rollback(int priority, long gmsIndex, boolean flag) throws PelvibexException;

    public void associateWithGlobalTransaction(long gmsIndex, int txId) throws PelvibexException;

    /** Moves the receiver's read position of the priority to gmsIndex. */
    public void jumpTo(int priority, long gmsIndex) throws PelvibexException;

    public void touch(int priority, long gmsIndex) throws PelvibexException;

    public void deleteExpiredMessage(int priority, long gmsIndex) throws PelvibexException;

    public boolean close() throws PelvibexException;

    public void toStream(DataOutput output, int version) throws PelvibexException, IOException;

    public void fromStream(DataInput input, int version) throws PelvibexException, IOException;
}
