/*
 * Keeps a list of queue senders and fans session-level operations out to each of them in insertion
 * order. commit creates one PTPMessageGroup and lets every sender add to it, so the caller gets
 * all pending sends as a single group.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.PelvibexListImpl;

import java.util.Enumeration;

class PelvibexQueueSenderList
{
    private PelvibexListImpl senders;

    PelvibexQueueSenderList()
    {
        senders = new PelvibexListImpl();
    }

    PelvibexListImpl getList()
    {
        return senders;
    }

    PTPMessageGroup commit() throws PelvibexException
    {
        Enumeration senderList = senders.elements();

        PTPMessageGroup msgGroup = new PTPMessageGroup();
        // An exception from one sender's commit stops the loop, leaving later senders uncommitted
        // and returning no group.
        while (senderList.hasMoreElements())
        {
            ((PelvibexQueueSender) senderList.nextElement()).commit(msgGroup);
        }
        return msgGroup;
    }

    void rollback()
    {
        Enumeration senderList = senders.elements();
        while (senderList.hasMoreElements())
        {
            ((PelvibexQueueSender) senderList.nextElement()).rollback();
        }
    }

    void addSenderToList(PelvibexQueueSender sender)
    {
        senders.pushBack(sender);
    }

    void close() throws PelvibexException
    {
        // Closing senders leaves them in the list; clear must be called separately to drop them.
        Enumeration senderList = senders.elements();
        while (senderList.hasMoreElements())
            ((PelvibexQueueSender) senderList.nextElement()).close();
    }

    void clear()
    {
        senders.clear();
    }

    void removeSenderFromList(PelvibexQueueSender sender)
    {
        senders.remove(sender);
    }

    void stop() throws PelvibexException
    {
        Enumeration senderList = senders.elements();
        while (senderList.hasMoreElements())
            ((PelvibexQueueSender) senderList.nextElement()).stop();
    }
}
