/*
 * Gathers messages grouped by user id and writes them out in the layouts needed for the server,
 * for resending and for local CSP storage. addObject fills queues with one message queue per user
 * id and adds its size to messageCount; pop and toStream both drain those queues. toStream records
 * every message it writes in pendingMessages. After that, getMessagesQueue,
 * toAutoRevalidationStream, resetEncyrptionStatus and toCSPStream work from that list instead of
 * the drained queues, while a toCSPStream call made before toStream drains the queues itself.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IPTPMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * This is PTPMessageGroup object that is used to send more than one
 * message at a time. This an optimization used in sending more that one
 * message within a user transaction.
 */
public class PTPMessageGroup implements IPTPMessageGroup, RtlErrorCodes {
    /**
     * Maps an Integer user id to that user's message queue; the Hashtable's enumeration order
     * decides the order in which toStream, pop and toCSPStream visit users.
     */
    private Hashtable queues;
    /**
     * Cursor for pop: the enumeration is kept across calls, and currentQueue is the queue being
     * drained.
     */
    private Enumeration queueEnumeration;
    private IPelvibexQueue currentQueue;
    /**
     * Sum of the sizes added through addObject, decreased by one on each pop call; toStream and
     * toCSPStream leave it unchanged.
     */
    private int messageCount;

    /** messages already written by toStream, kept for later re-use */
    private Vector pendingMessages = null;

    public PTPMessageGroup() {
        queues = new Hashtable(10,0.76f);
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * After toStream, returns a new queue holding every written message whatever userId is given.
     * Before toStream, returns the stored queue for userId, or null when none was added.
     */
    public IPelvibexQueue getMessagesQueue(int userId) throws UnsuccessfulOperationException,
    PelvibexException {
        final IPelvibexQueue mq;
        try {
            mq = new PelvibexQueueImpl();

            if (pendingMessages != null) {
                for(int i=0;i<pendingMessages.size();i++) {
                    mq.push((PelvibexMessage)pendingMessages.elementAt(i));
                }
                // Once the list is dropped, toAutoRevalidationStream writes 0, and toCSPStream
                // falls back to the per-user queues, which toStream has already emptied.
                pendingMessages.clear();
                pendingMessages = null;
            } else {
                Integer key = new Integer(userId);
                return (IPelvibexQueue)queues.get(key);
            }
        } catch (Exception e) {
            if (TRACE.Sender > 1) {
                e.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "GetMessageGroup_of_PTPMessageGroup_failed,Probabaly_the_destination_of_the_message_could_not_be_determined.",
               e);
        }
        return mq;
    }

    public void addObject(int userId, PelvibexQueueImpl mq) {
        // A second call with the same userId replaces the earlier queue, but messageCount keeps
        // both sizes.
        queues.put(new Integer(userId), mq);
        messageCount = messageCount + mq.getSize();
    }

    /**
     * Writes 0 when toStream has left no pending messages. Otherwise it writes 1, the given userId
     * and the message count, then a queue name and message for each one, putting every pending
     * message under that single user id. The list is kept, so the call can be repeated.
     */
    public void toAutoRevalidationStream(DataOutput out, int productVer, int userId) throws UnsuccessfulOperationException,PelvibexException {
        try {
            if(pendingMessages == null || pendingMessages.size()==0) {
                out.writeInt(0);
                return;
            }
            if(TRACE.Revalidation > 1)
                System.out.println(FMQI18Nutil.getL10NMsg(PTPMessageGroup.class,"Sending_",
                    new Integer(pendingMessages.size())));
            out.writeInt(1);
            out.writeInt(userId);
            out.writeInt(pendingMessages.size());
            Enumeration enumeration = pendingMessages.elements();
            while(enumeration.hasMoreElements()) {

                ICommonMessage msg = (ICommonMessage)enumeration.nextElement();
                // writing dest name
                if(msg.isPelvibexMessage()) {
                    out.writeUTF(((Queue)((PelvibexMessage)msg).getJMSDestination()).getQueueName());
                } else {
                    out.writeUTF(msg.getQueueName());
                }
                msg.toStream(out, productVer);
            }
        } catch (IOException e) {
            if (TRACE.Sender > 1) {
                e.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "ToAutoRevalidationStream_of_PTPMessageGroup_failed,_IOException_occurred.",
               e);
        } catch (JMSException e) {
            if (TRACE.Sender > 1) {
                e.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "ToAutoRevalidationStream_of_PTPMessageGroup_failed,Probabaly_the_object_cannot_be_written_on_the_stream",
               e);
		}
	}

    /**
     * Returns messages user by user in enumeration order, and null once every queue is empty. For
     * example, queues of sizes 2 and 1 give three messages and then null, and messageCount falls
     * by one on each call, including that last one.
     */
    public ICommonMessage pop() {
        ICommonMessage msg = null;
        // The enumeration is chosen on first use and kept across later calls; a drained queue
        // gives way to the next one.
        if(queueEnumeration==null) {
            queueEnumeration = queues.elements();
        }
        while((currentQueue==null || currentQueue.getSize()==0) && queueEnumeration.hasMoreElements()) {
            if(queueEnumeration!=null && queueEnumeration.hasMoreElements()) currentQueue=(PelvibexQueueImpl)queueEnumeration.nextElement();
        }
        if(currentQueue!=null && currentQueue.getSize()>0) {
            msg = (ICommonMessage)currentQueue.pop();
        }
        messageCount--;
        return msg;
    }

    /**
     * Writes an int user count, then for each user its int id and int message count, then for each
     * message a UTF queue name followed by the message's stream form. For example, user 7 with two
     * messages and user 9 with one give 2, then 7, 2 and two entries, then 9, 1 and one entry.
     */
    public void toStream(DataOutput out, int productVer) throws UnsuccessfulOperationException,PelvibexException {
        // Each call replaces any earlier list, and the queues are popped empty, so pendingMessages
        // becomes the only remaining reference to what was written.
        pendingMessages = new Vector();
        try {
            out.writeInt(queues.size());
            Enumeration e =queues.keys();
            while(e.hasMoreElements()) {
                Integer key = (Integer)e.nextElement();
                out.writeInt(key.intValue());
                PelvibexQueueImpl f = (PelvibexQueueImpl)queues.get(key);
                int sizeOfQueue = f.getSize();
                out.writeInt(sizeOfQueue);
                for(int i=0;i<sizeOfQueue;i++) {
                    ICommonMessage msg = (ICommonMessage)f.pop();
                    if(msg.isPelvibexMessage()) {
                        Object obj = ((PelvibexMessage)msg).getJMSDestination();
                        out.writeUTF(((Queue)obj).getQueueName());

                    } else {
                        // Messages that are not PelvibexMessage objects supply their own queue
                        // name.
                        out.writeUTF(msg.getQueueName());
                    }
                    msg.toStream(out, productVer);
                    pendingMessages.addElement(msg);
                }
            }
        } catch (IOException ie) {
            if (TRACE.Sender > 1) {
                ie.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "ToStream_of_PTPMessageGroup_failed,_IOException_occurred.",
               ie);

        } catch (JMSException ie) {
            if (TRACE.Sender > 1) {
                ie.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "ToStream_of_PTPMessageGroup_failed,Probabaly_the_object_cannot_be_written_on_the_stream",
               ie);
        }
    }

    public void fromStream(DataInput in, int version) throws PelvibexException {
        // Reads nothing, so a group is not rebuilt from a stream here.
        return;
    }

    /**
     * Every pending message must be a PelvibexMessage. The encryption status is reset only where
     * the JMSX_IsMessageEncrypted property exists, and the compression status only where
     * compression was done. Does nothing while pendingMessages is null.
     */
    public void resetEncyrptionStatus() throws PelvibexException {
        if (pendingMessages != null) {
            Enumeration enumeration = pendingMessages.elements();
            while (enumeration.hasMoreElements()) {
                PelvibexMessage msg = (PelvibexMessage)enumeration.nextElement();
                if (msg.propertyExists("JMSX_IsMessageEncrypted")) {
                    msg.resetEncryptionStatus();
                }
                if (msg.isCompressionDone()) {
                    msg.resetCompressionStatus();
                }
            }
        }
    }

    /**
     * Writes an int count, then for each message a UTF queue name and its CSP form, with no user
     * ids, unlike toStream. This is the layout PTPClientRepository.sendPendingMessages reads back
     * for a transacted group.
     */
    public void toCSPStream(DataOutput out) throws UnsuccessfulOperationException,PelvibexException {
        DataOutputStream outTemp;
        try {
            // After toStream the pending messages are written straight out and kept in the list;
            // each must be a PelvibexMessage with a Queue destination.
            if(pendingMessages != null) {
                out.writeInt(pendingMessages.size());
                Enumeration enumeration = pendingMessages.elements();
                while(enumeration.hasMoreElements()) {

                    PelvibexMessage msg = (PelvibexMessage)enumeration.nextElement();
                    // writing dest name
                    out.writeUTF(((Queue)msg.getJMSDestination()).getQueueName());
                    msg.toCSPStream(out);
                }
                return;
            }
            // messages are buffered first since their count is written ahead of them
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            outTemp = new DataOutputStream(bo);

            // A local count that shadows the field. For queues of 3 and 2 messages it ends at 5,
            // which is written before the 5 buffered entries.
            int messageCount = 0;
            Enumeration msgQueueEnu = queues.elements();
            while(msgQueueEnu.hasMoreElements()) {
                // This path pops the queues empty and does not fill pendingMessages.
                PelvibexQueueImpl mq = (PelvibexQueueImpl)msgQueueEnu.nextElement();
                int queueSize = mq.getSize();
                for(int i=0;i<queueSize;i++) {
                    PelvibexMessage msg = (PelvibexMessage)mq.pop();
                    outTemp.writeUTF(((Queue) msg.getJMSDestination()).getQueueName());
                    msg.toCSPStream(outTemp);
                    ++messageCount;
                }
            }
            out.writeInt(messageCount);
            out.write(bo.toByteArray());
        } catch (IOException ie) {
            if (TRACE.Sender > 1) {
                ie.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "ToStream_of_PTPMessageGroup_failed,_IOException_occurred.",
               ie);

        } catch (JMSException je) {
            if (TRACE.Sender > 1) {
                je.printStackTrace();
            }
            throw new UnsuccessfulOperationException(
               PTPMessageGroup.class,
               "OBJECT_WRITE_FAILURE_ERROR",
               "ToStream_of_PTPMessageGroup_failed,Probabaly_the_object_cannot_be_written_on_the_stream",
               je);
        }
    }

}
