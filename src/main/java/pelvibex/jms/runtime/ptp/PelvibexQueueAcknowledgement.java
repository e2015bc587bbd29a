package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.services.ptp.IQueueIndexPacket;
import pelvibex.jms.services.ptp.IQueueReceiver;
import pelvibex.jms.util.IPelvibexQueue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds acknowledgements of two kinds. Receiver acks map a receiver to its index packet;
 * connection consumer acks map an Integer consumer id to a queue of indexes.
 */
public class PelvibexQueueAcknowledgement implements IQueueAcknowledgement {
    private Hashtable connectionConsumerAcks;
    private Hashtable receiverAcks;

    /**
     * default constructor
     */
    public PelvibexQueueAcknowledgement() {
        receiverAcks = new Hashtable();
        connectionConsumerAcks = new Hashtable();
    }

    /**
     * Returns an enumeration of the receivers that have acknowledgements
     *
     * @return Enumeration of queue receivers
     */
    public Enumeration getValidConsumers() {
        if (receiverAcks == null)
            return null;
        return receiverAcks.keys();
    }

    /**
     * Method to get the index packet associated with the given receiver
     *
     * @param receiver the receiver
     * @return the index association with given receiver
     */
    public IQueueIndexPacket getConsumerInfo(IQueueReceiver receiver) throws PelvibexException {
        return (IQueueIndexPacket) receiverAcks.get(receiver);
    }

    /**
     * Returns an enumeration of the connection consumers that have acknowledgements
     *
     * @return Enumeration of connection consumer ids
     */
    public Enumeration getValidConnectionConsumers() {
        if (connectionConsumerAcks == null)
            return null;
        return connectionConsumerAcks.keys();
    }

    /**
     * Method to get the queue of indices associated with the given connection consumer
     *
     * @param connectionConsumerId the connection consumer
     * @return the queue of indices associated with given connection consumer
     */
    public IPelvibexQueue getConnectionConsumerInfo(int connectionConsumerId) throws PelvibexException {
        // The lookup works with a new Integer because Integer keys compare by value.
        return (IPelvibexQueue) connectionConsumerAcks.get(new Integer(connectionConsumerId));
    }

    /**
     * @return returns the no of receiver acks stored
     */
    public int getReceiverAckCount() {
        return receiverAcks.size();
    }

    /**
     * @return returns the no of connection consumer acks stored
     */
    public int getConnectionConsumerAckCount() {
        return connectionConsumerAcks.size();
    }

    /**
     * @param ireceiver receiver object
     * @param ipacket   IQueueIndexPacket packet
     */
    public void setConsumerInfo(IQueueReceiver ireceiver, IQueueIndexPacket ipacket) throws PelvibexException {
        receiverAcks.put(ireceiver, ipacket);
    }

    /**
     * @param connectionConsumerId the id of the connection consumer
     * @param queue                the queue of indices
     */
    public void setConnectionConsumerInfo(int connectionConsumerId, IPelvibexQueue queue) throws PelvibexException {
        connectionConsumerAcks.put(new Integer(connectionConsumerId), queue);
    }

    /**
     * Writes the receiver acks and, for versions above 2239, the connection consumer acks.
     */
    public void toStream(DataOutput stream, int version) throws IOException, PelvibexException {
        // dumping the receiver acks
        stream.writeInt(receiverAcks.size());

        Enumeration keysEnum = receiverAcks.keys();

        while (keysEnum.hasMoreElements()) {
            IQueueReceiver ired = (IQueueReceiver) keysEnum.nextElement();
            // Values must be PelvibexQueueIndexPacket instances, or this cast throws
            // ClassCastException.
            PelvibexQueueIndexPacket ifip = (PelvibexQueueIndexPacket) receiverAcks.get(ired);

            // Per receiver, the wire form is the receiver token followed by its packet. The
            // receiver count is written ahead of all of them.
            stream.writeInt(ired.getToken());
            ifip.toStream(stream, version);
        }
        // For version 2239 and below the connection consumer section is left out entirely, so the
        // reader must use the same version test.
        if (version > 2239) {
            // write out data for connection consumers
            stream.writeInt(connectionConsumerAcks.size());
            Enumeration keysEnum2 = connectionConsumerAcks.keys();

            while (keysEnum2.hasMoreElements()) {
                int cConId = ((Integer) keysEnum2.nextElement()).intValue();

                stream.writeInt(cConId);

                IPelvibexQueue queue = (IPelvibexQueue) connectionConsumerAcks.get(new Integer(cConId));

                int qsize = queue.getSize();
                stream.writeInt(qsize);

                // Each stored queue is drained by pop. A second toStream on the same object writes
                // those consumers with a size of 0.
                for (int i = 0; i < qsize; i++) {
                    IQueueIndex iqi = (IQueueIndex) queue.pop();

                    iqi.toStream(stream, version);
                }
            }
        }

    }


    public void fromStream(DataInput stream, int version) throws IOException, PelvibexException {
    }

}
