package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.util.PelvibexListImpl;

import java.util.Enumeration;

/**
 * PelvibexQueueReceiverList
 */
class PelvibexQueueReceiverList {

    /** receivers */
    private PelvibexListImpl receivers = new PelvibexListImpl();
    /**
     * Returns the live list itself, so changes made through it also change this object.
     */
    PelvibexListImpl getList (){
        return this.receivers;
    }

    boolean isEmpty() {
        return receivers.isEmpty();
    }

    /**
     * commits all the particular receivers
     *
     * @return the cumulative acknowledgement
     */
    IQueueAcknowledgement commit() throws PelvibexException {
        // Each receiver gets the acknowledgement built so far and returns the one passed to the
        // next receiver. With no receivers, the fresh empty acknowledgement is returned.
        IQueueAcknowledgement cumulativeAck = new PelvibexQueueAcknowledgement();

        // An exception from one receiver ends the loop. Later receivers are not committed, and the
        // partial acknowledgement is not returned.
        Enumeration e = receivers.elements();
        while (e.hasMoreElements())
            cumulativeAck = ((PelvibexQueueReceiver) e.nextElement()).commit(cumulativeAck);

        return cumulativeAck;
    }

    /**
     * rolls back all the receivers to the server
     *
     * @return the cumulative acknowledgement
     */
    IQueueAcknowledgement rollbackToServer() throws PelvibexException {
        // Same chaining as commit, in list order. An empty list yields the fresh empty
        // acknowledgement.
        IQueueAcknowledgement cumulativeAck = new PelvibexQueueAcknowledgement();

        Enumeration e = receivers.elements();
        while (e.hasMoreElements())
            cumulativeAck = ((PelvibexQueueReceiver) e.nextElement()).rollbackToServer(cumulativeAck);

        return cumulativeAck;
    }

    /**
     * rolls back all the receivers
     *
     */
    void rollback() throws PelvibexException {

        // Unlike rollbackToServer, nothing is accumulated or returned. An exception stops the
        // remaining receivers from being rolled back.
        Enumeration e = receivers.elements();
        while (e.hasMoreElements())
            ((PelvibexQueueReceiver) e.nextElement()).rollback();
    }


    /**
     * adds the specified receiver object to the list
     * <code>receivers</code>
     *
     * @param c the receiver that is going to be added
     */
    void addReceiverToList(PelvibexQueueReceiver c) {
        receivers.pushBack(c);
    }

    /**
     * removes the specified receiver object from the list
     * <code>receivers</code>
     *
     * @param c the receiver that is going to be removed
     */
    void removeReceiverFromList(PelvibexQueueReceiver c) {
        receivers.remove(c);
    }

    /**
     * Starts the receivers belonging to the list
     *
     */
    void start() throws PelvibexException {
        Enumeration e = receivers.elements();
        while (e.hasMoreElements())
            ((PelvibexQueueReceiver) e.nextElement()).start();
    }

    /**
     * Closes the receivers belonging to this list
     *
     */
    void close() throws PelvibexException {
        Enumeration e = receivers.elements();
        while (e.hasMoreElements())
            ((PelvibexQueueReceiver) e.nextElement()).close();
    }

    /**
     * Stops the receivers belonging to this list
     *
     * @param forceStop passed on to each receiver
     */
    void stop(boolean forceStop) throws PelvibexException {
        // forceStop is passed to every receiver unchanged. The first exception stops the rest.
        Enumeration e = receivers.elements();
        while (e.hasMoreElements())
            ((PelvibexQueueReceiver) e.nextElement()).stop(forceStop);
    }

    void clear(){
        receivers.clear();
    }

    /**
     * Checks if there are any unacked messages present in the receivers
     * @return  true if unacked messages are present, false otherwise
     */
    boolean unackedMessagesAvailable() {
        // Stops at the first receiver that reports unacked messages. An empty list gives false.
        Enumeration e = receivers.elements();
        while (e.hasMoreElements()) {
            PelvibexQueueReceiver receiver = (PelvibexQueueReceiver) e.nextElement();
            if (receiver.unackedMessagesAvailable()) {
                return true;
            }
        }
        return false;
    }
}
