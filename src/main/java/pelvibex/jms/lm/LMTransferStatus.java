package pelvibex.jms.lm;

/**
 * A snapshot of one transfer's progress, passed to LMStatusListener. The status codes are the same
 * bytes LMState stores under MESSAGE_STATUS.
 */
public class LMTransferStatus {

    /**
     * The codes start at 1. LMState returns this code when no status is stored.
     */
    public static final byte LM_TRANSFER_NOT_INIT = 1;

    public static final byte LM_TRANSFER_IN_PROGRESS = 2;

    public static final byte LM_TRANSFER_DONE = 3;

    public static final byte LM_TRANSFER_ERR = 4;

    public static final byte LM_ALL_TRANSFER_DONE = 5;


    /**
     * The number of bytes transferred till now
     */
    private long bytesTransferred;

    /**
     * The ID of the Last fragment transferred
     */
    private long lastFragmentID;

    /**
     * The status of the large message
     */
    private byte status;

    /**
     * The total number of bytes for which the transfer has to take place
     */
    private long totalBytes;

    /**
     * The large message instance for which the status event is being raised
     */
    private ILargeMessage largeMessage;

    /**
     * 0 until setConsumerID is called.
     */
    private int consumerID = 0;

    //Constructors
    /**
     * Constructs the LMTransferStatus object for the given total size and status
     */
    public LMTransferStatus(long totalBytes, byte status){
        this.totalBytes = totalBytes;
        this.status = status;
    }


    //Methods
    /**
     * Returns the number of bytes transferred till now
     *
     * @return long The number of bytes transferred till now
     */
    public long getBytesTransferred(){
        return bytesTransferred;
    }

    /**
     * Returns the number of bytes still need to be transferred on the send side
     *
     * @return long The number of bytes still need to be transferred
     */
    public long getBytesToTransfer(){
        // With 5000 total bytes and 2048 transferred, this returns 2952. It goes negative if more
        // than the total was added.
        return totalBytes - bytesTransferred;
    }

    /**
     * Returns the ID of the last fragment send or received
     *
     * @return The ID of the last fragment send or received
     */
    public long getLastFragmentID(){
        return lastFragmentID;
    }

    /**
     * Returns the percentage of progress of the large message transfer
     *
     * @return The percentage of progress of the large message transfer
     */
    public float getPercentageProgress(){
        // Float division, so 256 of 1024 gives 25.0. A totalBytes of 0 gives NaN or Infinity
        // instead of throwing.
        return (((float)bytesTransferred/(float)totalBytes)*100);
    }

    /**
     * Returns the status of the large message transfer. Can be any one of the following:
     * - LM_TRANSFER_NOT_INIT
     * - LM_TRANSFER_IN_PROGRESS
     * - LM_TRANSFER_DONE
     * - LM_TRANSFER_ERR
     * - LM_ALL_TRANSFER_DONE
     *
     * @return Returns the status of the large message transfer.
     */
    public byte getStatus(){
        return status;
    }

    /**
     * Return true if the transfer is over
     */
    public boolean isTransferComplete(){
        // False for LM_ALL_TRANSFER_DONE. That state is reported only by isTransferCompleteForAll.
        return status == LM_TRANSFER_DONE;
    }

    /**
     * Return true if the transfer is over for all consumers
     */
    public boolean isTransferCompleteForAll(){
        return status == LM_ALL_TRANSFER_DONE;
    }

    /**
     * Returns the large message instance for which the status is being raised
     *
     * @return The large message instance for which the status is being raised
     */
    public ILargeMessage getLargeMessage(){
        return largeMessage;
    }

    /** return the consumerID. */
    public int getConsumerID(){
        return consumerID;
    }

    /**
     * Adds to the number of bytes transferred till now.
     *
     * @param bytesTransferred The number of bytes to add to the transferred count.
     */
    public void setBytesTransferred(long bytesTransferred){
        // Adds to the running count despite the setter name. Two calls with 1024 leave 2048. Pass
        // only the bytes moved since the last call.
        this.bytesTransferred += bytesTransferred;
    }

    /**
     * Sets the ID of the last fragment transferred to another user
     *
     * @param lastFragmentID The ID of the last fragment transferred to another user
     */
    public void setLastFragmentID(long lastFragmentID){
        this.lastFragmentID = lastFragmentID;
    }

    /**
     * Sets the large message instance for which the status ebent is being raised
     *
     * @param largeMessage The large message instance for which the status event is being raised
     */
    public void setLargeMessage(ILargeMessage largeMessage){
        this.largeMessage = largeMessage;
    }

    /** set the consumerID corresponding to the consumer using which large message is being sent */
    public void setConsumerID(int id){
        this.consumerID = id;
    }


}//end of class LMTransferStatus
