package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.services.ptp.IQueueIndex;
import pelvibex.jms.services.ptp.IQueueIndexPacket;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.DeliveryMode;

/**
 * PelvibexQueueIndexPacket
 * Holds the persistent and the non-persistent queue index of an acknowledgement.
 */
public class PelvibexQueueIndexPacket  implements IQueueIndexPacket {

    /**
     * Holds an index whose delivery mode is 2; setIndex replaces it with the next such index.
     */
    private IQueueIndex persistentIndex;
    /**
     * Holds an index with any other delivery mode; setIndex replaces it with the next such index.
     */
    private IQueueIndex nonPersistentIndex;

    public IQueueIndex getPersistentIndex() {
        return persistentIndex;
    }

    public IQueueIndex getNonPersistentIndex() {
        return nonPersistentIndex;
    }

    /**
     * A null index changes neither slot, so a packet may carry one index, both, or none.
     */
    public void setIndex(IQueueIndex index) {
        if(index == null)
            return ;
        if (index.getDeliveryMode() == DeliveryMode.PERSISTENT)
            persistentIndex = index;
        else
            nonPersistentIndex = index;
    }

    /**
     * Writes this packet to the specified dataoutput stream.
     *
     * @param ds   output object
     * @param ver  version of the peer
     *
     * @exception java.io.IOException
     *                   if any inconsistency is found while writing to the
     *                   specified stream.
     * @exception pelvibex.jms.common.PelvibexException
     *                   if any inconsistency is found while writing to the
     *                   specified stream.
     */
    public void toStream(DataOutput ds, int ver)
            throws IOException, PelvibexException {

        //older versions get a single index only, without the trailing flag byte
        if (ver < 3667) {
            // Peers below 3667 read exactly one index. When both are set, only the persistent one
            // is sent. IOExceptions here are not wrapped, because this branch is outside the try.
            if (persistentIndex != null)
                persistentIndex.toStream(ds, ver);
            else
                nonPersistentIndex.toStream(ds, ver);

            return;
        }

        // a flag byte after the first index tells whether a second index follows
        boolean ackRecoverAck = persistentIndex != null && nonPersistentIndex != null;

        // From 3667 on, the layout is one index followed by flag 0, or the persistent index, flag
        // 1, then the non-persistent index. The flag must come before the second index so the
        // reader knows whether to read it.
        try {
            if(!ackRecoverAck){
                if (persistentIndex != null)
                    persistentIndex.toStream(ds, ver);
                else
                    nonPersistentIndex.toStream(ds, ver);

                ds.writeByte(0);
            }
            else{
                persistentIndex.toStream(ds, ver);

                ds.writeByte(1);

                nonPersistentIndex.toStream(ds, ver);
            }
        } catch (IOException ioe) {
            // Stream failures in the versioned layout are rethrown as
            // UnsuccessfulOperationException, keeping the IOException as the cause.
            throw new UnsuccessfulOperationException(PelvibexQueueIndexPacket.class,"PelvibexQueueIndexPacket.toStream.toBeFilled0",ioe) ;
        }
    }//toStream


    /**
     * Reads nothing; this packet is only written.
     *
     * @param ds   input object
     * @param ver  version of the peer
     */
    public void fromStream(DataInput ds, int ver)
            throws IOException, PelvibexException {
    }//fromStream
}//PelvibexQueueIndexPacket
