/*
 * Streams a source file to one consumer as numbered JMS BytesMessage fragments on a fragment
 * queue, using a windowed acknowledgement protocol. The constructor takes sizes from the large
 * message's state, lowers them from the request, opens the file and registers itself. run()
 * creates the sender, sends the first fragment with a temporary ack queue as reply-to, then loops
 * sending fragments. Acks reach onMessage, which shares the counters with sendFragment under one
 * lock and wakes it at window boundaries. stopTransfer sets the cancel flag, wakes the waiting
 * sender, announces the stop on the fragment queue and on "JMSX_LMS_QUEUE", and releases
 * resources.
 */
package pelvibex.jms.runtime.common.lm;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidFileNameException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.PelvibexLMErrorCodes;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.lm.ILMTransferThread;
import pelvibex.jms.lm.LMState;
import pelvibex.jms.lm.LMStatusListener;
import pelvibex.jms.lm.LMTransferStatus;
import pelvibex.jms.runtime.TRACE;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * run() drives the sending side, while onMessage is invoked through the ack receiver's listener,
 * so the two paths meet only through the fields guarded by lock.
 */
public class LMSenderThread implements Runnable, MessageListener, ILMTransferThread, PelvibexLMErrorCodes
{
    private ILMSession session = null;
    private QueueReceiver ackReceiver;
    private QueueSender fragmentSender = null;
    private Queue fragmentQueue = null;
    private Queue ackQueue;
    private LMFileReader fileReader = null;
    private LMStatusListener statusListener;
    private ILMRecoverable largeMessage;
    private LMState lmState;
    /**
     * Count of fragments sent so far; rewound to nextFragment - 1 on a resume or a lost-fragment
     * report.
     */
    private long sentFragments = 0;
    /**
     * One-based number of the fragment to read and send next; sendFragment advances it only after
     * a successful send.
     */
    private long nextFragment = 1;
    private int windowSize = 100;
    private int fragmentSize = 1024;
    /**
     * Counts only plain acks; lost-fragment reports do not increment it.
     */
    private int ackCount = 0;
    private LMSendProcessor sendProcessor;
    /**
     * Cleared only by onMessage when an ack carries the end-of-transfer flag, so the send loop
     * runs until the receiver confirms the end.
     */
    private boolean hasMoreFragments = true;
    /**
     * Set when the fragment just read is the last one, which forces sendFragment to wait for its
     * ack.
     */
    private boolean lastFragmentSent = false;
    private int consumerID;
    /**
     * Read without the lock by both threads; each path checks it to return quietly once a stop has
     * begun.
     */
    private boolean cancelled = false;
    private boolean resuming;
    /**
     * Makes releaseResources run its body once, whichever of run, the error path or stopTransfer
     * calls it first.
     */
    private boolean released = false;
    
    /**
     * Monitor for the shared counters and for the wait/notify handshake between sendFragment and
     * onMessage.
     */
    private final Object lock;

    public LMSenderThread(LMSendProcessor sendProcessor,
            Queue fragmentQueue, QueueSession session,
            ILMRecoverable largeMessage, 
            Message requestMsg,
            boolean resuming, int consumerID) 
        throws InvalidFileNameException, PelvibexException
    {
        // The cast requires the supplied session to also implement ILMSession, otherwise a
        // ClassCastException is thrown.
        this.session = (ILMSession) session;
        this.resuming = resuming;

        this.largeMessage = largeMessage;
        this.fragmentQueue = fragmentQueue;
        this.sendProcessor = sendProcessor;
        this.consumerID = consumerID;
        lmState = largeMessage.getLMState();
        fragmentSize = lmState.getFragmentSize();
        windowSize = lmState.getWindowSize();

        statusListener = largeMessage.getLMStatusListener();
        lock = new Object();
        // Must follow the reads from lmState, because applyRequestProperties only ever lowers
        // these two values and may set the resume point.
        applyRequestProperties(requestMsg);
        fileReader = new LMFileReader(lmState.getSourceFile());
        long size= fileReader.getSize();
        // A size of -1 from the reader is treated as an unusable source file, and construction
        // fails before the transfer count is touched.
        if(size == -1)
           throw new 
            InvalidFileNameException(LMSenderThread.class, "LM_INVALID_SOURCE_FILE",
                "_Source_File_Name_:_", lmState.getSourceFile() );
        lmState.setMessageSize(size);
        fileReader.setFragmentSize(fragmentSize);
        // Paired with the decrement in releaseResources, which the released flag keeps to a single
        // call.
        this.session.getOwnerConnection().incrementActiveTransferCount();
        largeMessage.registerLMThread(this);
    }
    
    public int getConsumerID(){
        return consumerID;
    }
    public void run()
    {
        try {
            // Checked before anything is created, so a stop issued before the thread starts leaves
            // no sender behind.
            if ( cancelled )
                return;

            if(TRACE.LMS > 1)
	            System.out.println("Creating a sender on fragments queue");

            fragmentSender = this.session.createSender(fragmentQueue);
            // The fragments inherit the delivery mode of the large message, which is cast to
            // Message here.
            fragmentSender.setDeliveryMode(((Message)largeMessage).getJMSDeliveryMode());

            LMTransferStatus status = createStatus(LMTransferStatus.LM_TRANSFER_IN_PROGRESS);
            // Checked again after creating the sender so a stop that arrived meanwhile does not
            // report an in-progress status.
            if ( cancelled )
                return;
            
            largeMessage.raiseLMStatus(status, null);

            if(TRACE.LMS > 1)
	            System.out.println("Initializing the connection");

            // Sends the fragment at nextFragment, which is 1 or the resume point taken from the
            // request.
            startTransfer();

            if(TRACE.LMS > 1)
	            System.out.println("Sending the reamining fragments");

            // Because sendFragment waits for the ack of the last fragment, the end-of-transfer ack
            // has normally cleared hasMoreFragments before this condition is tested again.
            while(hasMoreFragments && !cancelled){
                BytesMessage msg = this.createFragmentMessage();
                if(msg != null)
                    sendFragment(msg);
            }

            if ( cancelled )
                return;
            
            status = createStatus(LMTransferStatus.LM_TRANSFER_DONE);
            
		largeMessage.raiseLMStatus(status, null);

            if(TRACE.LMS > 1)
	            System.out.println(FMQI18Nutil.getL10NMsg(LMSenderThread.class,
                "Transfer_successful_for_consumer_", new Integer(consumerID)));

            // Releases the file and queues before the processor's counters are lowered and
            // checkClose runs.
            releaseResources();

            if(TRACE.LMS > 1)
    	        System.out.println("Decreasing the active consumer count");

            sendProcessor.decrementActiveConsumerCount();
            largeMessage.unregisterLMThread(consumerID);

            if(TRACE.LMS > 1)
    	        System.out.println("Checking whether the sender thread need to close the file");
 
            sendProcessor.checkClose();
        }
        catch(JMSException ex) {
            // Once a stop has begun, failures it causes are not reported as transfer errors.
            if ( cancelled )
                return;
            
            if(TRACE.LMS > 1)
	            System.out.println("Raising the LMStatus ith the exception >>>>>>>>>");

            PelvibexException jmsEx = new PelvibexException(LMSenderThread.class,
            "LM_MESSAGE_TRANSFER_ERROR", ex);
            LMTransferStatus status = createStatus(LMTransferStatus.LM_TRANSFER_ERR);
            
				largeMessage.getLMState().incrementsendprocessorcount();

            largeMessage.raiseLMStatus(status, jmsEx);
            this.releaseResources();
        }
    }

    /**
     * Handles receiver replies on the ack queue; cancel and stop requests are passed to the large
     * message and return without counting or notifying.
     */
    public void onMessage(Message msg)
    {
        if ( cancelled )
            return;

        try{
            LMTransferStatus status = null;
            boolean sendStatus = false;
            synchronized(lock)
            {
                if(msg.propertyExists("JMSX_LM_TRANSFER_CANCELLED"))
                {
                    if ( TRACE.LMS > 2 )
                        System.out.println("Transfer cancelled from receiver side *****");

                    largeMessage.cancelTransfer(consumerID);
                     return;
                }
                else if(msg.propertyExists("JMSX_LM_TRANSFER_STOPPED"))
                {
                     if ( TRACE.LMS > 2 )
                        System.out.println("Transfer stopped from receiers side *****");

                    largeMessage.suspendTransfer(consumerID);
                    return;
                }

                // A loss report rewinds nextFragment and sentFragments to the receiver's requested
                // fragment, so the next createFragmentMessage re-reads from there; since ackCount
                // is unchanged, a waiting sendFragment fails its ack check.
                if(msg.propertyExists("JMSX_LM_FRAGMENT_LOST"))
                {
                    if ( TRACE.LMS > 2 )
                        System.out.println("check if receiver has not received the correct fragment : fragment lost ++++++");

                    String sNextFragment = msg.getStringProperty("JMSX_LM_NEXT_FRAGMENT");
                    if(sNextFragment != null){
                        nextFragment = Long.parseLong(sNextFragment);
                        sentFragments = nextFragment -1;
                    }
                }
                else
                    ++ackCount;

                // This is what ends the send loop in run.
                if(msg.propertyExists("JMSX_LM_END_OF_TRANSFER")){
                    hasMoreFragments = false;
                }

                // With a frequency of 10, an in-progress status is raised at acks 10, 20, 30 and
                // so on, but not for the ack that ends the transfer.
                if(ackCount % largeMessage.getStatusUpdateFrequency() == 0 
                    && hasMoreFragments){
                    status = createStatus(LMTransferStatus.LM_TRANSFER_IN_PROGRESS);
                    sendStatus = true;
                }

                try {
                    // Wakes sendFragment if it is blocked in lock.wait; it can only resume after
                    // this block releases the lock.
                    lock.notify();
                }
                catch(Exception ex){}

            }

            if ( cancelled )
                return;

            // Raised outside the lock so listener callbacks do not block the sending thread.
            if(sendStatus)
                largeMessage.raiseLMStatus(status, null);
        }
        catch(JMSException ex){
            if ( cancelled )
                return;
            
            if(TRACE.LMS > 1)
                System.out.println("Exception is there in call to OnMessage ++++++++");
            // The error records both the ack count and the fragments sent, to show where the
            // exchange broke off.
            PelvibexException jmsEx =
                new PelvibexException(LMSenderThread.class,
                "LM_ACK_PROCESS_FAILURE",  "_Acknowledgements_received_:_",
                new Integer(ackCount), new Long(sentFragments), ex);
            LMTransferStatus status = createStatus(LMTransferStatus.LM_TRANSFER_ERR);
            largeMessage.raiseLMStatus(status, jmsEx);
        }
    }
    
    /**
     * cancel true marks the notice as cancelled, false as stopped. cancelled is set before the
     * notify so a woken sendFragment throws LM_TRANSFER_CANCELLED instead of checking acks.
     */
    public void stopTransfer(boolean cancel)
    {
        if ( TRACE.LMS > 1 )
            System.out.println("Call to stop transfer in sender thread *****");
        
        cancelled = true;
        
        Message msg = null;
        Message lmsMsg;
        
        synchronized(lock){
            lock.notify();
            msg = null;
        }
        
        try {
            // One message serves both notices: it is first sent on the fragment queue, then tagged
            // with IDs and sent on "JMSX_LMS_QUEUE".
            lmsMsg = msg = session.createMessage();
            if(cancel)
                lmsMsg.setBooleanProperty("JMSX_LM_TRANSFER_CANCELLED", true);
            else
                lmsMsg.setBooleanProperty("JMSX_LM_TRANSFER_STOPPED", true);

            // fragmentSender is still null if run has not reached createSender, and then only the
            // second queue is notified.
            if(fragmentSender != null ){
                if ( TRACE.LMS > 1 )
                    System.out.println("Send the message on Fragments queue indicating the transfer has cancelled******");
                fragmentSender.send(msg);
            }
        }
        catch(JMSException ex){
            if(TRACE.LMS > 3)
                ex.printStackTrace();
        }
        
        try
        {
            if ( TRACE.LMS > 1 )
                System.out.println("Creating the availability queue in sender thread *****");

            Queue lmsQueue = session.createQueue("JMSX_LMS_QUEUE");
            QueueSender sender = session.createSender(lmsQueue);
            try
            {
                if(msg != null)
                {
                    // These IDs are set after the fragment-queue send, so only the second send
                    // carries them.
                    msg.setStringProperty("JMSX_LM_MESSAGE_ID", lmState.getLargeMessageID());
                    msg.setIntProperty("JMSX_LM_CONSUMER_ID", consumerID);
                }

                if ( TRACE.LMS > 1 )
                    System.out.println("Sending the message from sender thread on availabilty queue****");

                sender.send(msg);
            }
            finally
            {
                // Closed even when the send fails, so each call leaves no extra sender open.
                sender.close();
            }

        }
        catch(JMSException ex){
            if(TRACE.LMS > 3)
                ex.printStackTrace();
        }
        try{	
            // Detaches onMessage so acks arriving after the stop are no longer delivered here.
            if(ackReceiver != null)
                ackReceiver.setMessageListener(null);
        }
        catch(JMSException ex){}

        // A no-op if run has already released, through the released flag.
        releaseResources();
    }
    
    /**
     * Example: a 3000-byte file with 1024-byte fragments; for nextFragment 3, 2048 bytes precede
     * it and 952 remain, 952 <= 1024, so it is last; for nextFragment 2, 1976 remain, so it is
     * not. An empty file makes fragment 1 last.
     */
    private boolean isLastFragment()
    {
        long fragmentContentSize = fragmentSize * (nextFragment -1);
        long bytesRemaining = fileReader.getSize() - fragmentContentSize;
        if(bytesRemaining  <= fragmentSize)
        {
            if ( TRACE.LMS > 1 )
                System.out.println("This is the last fragment");

            return true;
        }
        else
            return false;
    }
    
    /**
     * The ack receiver and its listener are set up before the first fragment goes out, so the
     * reply to it has somewhere to arrive.
     */
    private void startTransfer() throws UnsuccessfulOperationException, JMSException
    {
        if ( cancelled )
            throw new UnsuccessfulOperationException(LMSenderThread.class, "LM_TRANSFER_CANCELLED");

        if ( TRACE.LMS > 2 )
            System.out.println("Creating the Ack queue");
        
        ackQueue = session.createTemporaryQueue();
        if ( TRACE.LMS > 2 )
            System.out.println("Created the receiver on the ack queue");

        ackReceiver = session.createReceiver(ackQueue);
        ackReceiver.setMessageListener(this);
        sendFirstFragment();

        if ( TRACE.LMS > 2 )
            System.out.println("Sent the first fragment");
    }
    /**
     * Only the first fragment carries the reply-to ack queue, the negotiated sizes and the
     * consumer ID.
     */
    private void sendFirstFragment() 
        throws UnsuccessfulOperationException, JMSException
    {
        if ( cancelled )
            throw new UnsuccessfulOperationException(LMSenderThread.class, "LM_TRANSFER_CANCELLED");

        BytesMessage fragment = this.createFragmentMessage();
        fragment.setJMSReplyTo(ackQueue);
        fragment.setStringProperty("JMSX_FRAGMENT_SIZE", String.valueOf(fragmentSize));
        fragment.setStringProperty("JMSX_WINDOW_SIZE", String.valueOf(windowSize));
        fragment.setIntProperty("JMSX_LM_CONSUMER_ID", consumerID);

        sendFragment(fragment);
    }
    private void sendFragment(Message fragment) 
        throws UnsuccessfulOperationException, JMSException, PelvibexException
    {
        if ( cancelled )
            throw new UnsuccessfulOperationException(LMSenderThread.class, "LM_TRANSFER_CANCELLED");

        boolean waitForAck;
        synchronized(lock){
            // Stamped with this fragment's own number, before nextFragment is advanced below.
            fragment.setStringProperty("JMSX_LM_NEXT_FRAGMENT", String.valueOf(nextFragment));
            int numAck=0;
            try{
                fragmentSender.send(fragment);
            }
            catch(Exception ex){
                if(TRACE.LMS > 1)
                    System.out.println("Throwing exception in sending the fragment *****");

                throw new UnsuccessfulOperationException(LMSenderThread.class,
                "LM_FRAGMENT_SEND_FAILURE", "_Fragment_Number_:_", 
                new Long(sentFragments), ex);
            }
            // Example with windowSize 100: after fragment 100, nextFragment becomes 101 and (101 -
            // 1) % 100 == 0, so the wait below occurs; after fragment 99 it does not.
            ++nextFragment;
            ++sentFragments;
            // Snapshot taken under the lock, so exactly one new ack is expected after the wait.
            numAck = ackCount;

            // wait for an acknowledgement at each window boundary, on the last fragment and on the first one
            waitForAck = ((nextFragment - 1)% windowSize == 0
                || lastFragmentSent || sentFragments == 1);

            if(waitForAck)
            {
                try {
                    // Releases the lock while waiting so onMessage can run; a timeout returns with
                    // ackCount unchanged.
                    lock.wait(lmState.getResponseTimeoutInterval());
                }
                catch(Exception ex) {
                    if(TRACE.LMS > 1)
                        System.out.println("Exception is there in wait for a sync opject >>>>>>>");
                }
                
                if ( cancelled )
                    throw new UnsuccessfulOperationException(LMSenderThread.class, "LM_TRANSFER_CANCELLED");

                // Requires exactly one ack since the snapshot; a timeout therefore surfaces as
                // LM_ACK_NOT_RECEIVED.
                if(ackCount != (numAck+1)) 
                    throw new UnsuccessfulOperationException(LMSenderThread.class,
                        "LM_ACK_NOT_RECEIVED", "_Fragments_sent_till_now_:_", 
                        new Long(sentFragments));
            }
        }
    }

    /**
     * Undoes the constructor's transfer-count increment once and closes the source file, the
     * fragment sender, the ack receiver and its temporary queue. Close failures are ignored.
     */
    private synchronized void releaseResources()
    {
        if(released)
            return;
        released = true;
        session.getOwnerConnection().decrementActiveTransferCount();
        try{
            fileReader.close();
        }
        catch(IOException ex){}
        try{
            if(fragmentSender != null)
                fragmentSender.close();
        }
        catch(JMSException ex){}
        try{
            if(ackReceiver != null)
                ackReceiver.close();
            if(ackQueue != null)
                ((TemporaryQueue)ackQueue).delete();
        }
        catch(JMSException ex){}
    }


    /**
     * Tests for the last fragment before reading so that the end marker and lastFragmentSent
     * describe fragment nextFragment. The reader gets the number but does not advance it;
     * sendFragment does that.
     */
    private BytesMessage createFragmentMessage() 
        throws JMSException
    {
        BytesMessage fragment = session.createBytesMessage();
        if(this.isLastFragment()){
            fragment.setBooleanProperty("JMSX_LM_END_OF_TRANSFER", true);
            lastFragmentSent = true;
        }
        fileReader.readFragment(fragment, nextFragment);
        return fragment;
    }
    
    private LMTransferStatus createStatus(byte status)
    {
        LMTransferStatus stat = new LMTransferStatus(fileReader.getSize(),
                                            status);
        // Example: a 3000-byte file, 1024-byte fragments and nextFragment 4 give 3072, capped to
        // 3000, with last fragment ID 3.
        long bytesTransferred = fragmentSize * (nextFragment - 1);
        if(bytesTransferred > fileReader.getSize())
            bytesTransferred = fileReader.getSize();
        stat.setBytesTransferred(bytesTransferred);
        stat.setLastFragmentID(nextFragment - 1);
        stat.setLargeMessage(largeMessage);
        stat.setConsumerID(consumerID);
        return stat;
    }

    /**
     * Fragment and window sizes from the request are accepted only when smaller: with a state size
     * of 1024, a request of 512 gives 512, while 2048 is ignored. A non-numeric value throws
     * NumberFormatException, which is not converted here.
     */
    private void applyRequestProperties(Message msg)
        throws PelvibexException
    {
        try
        {
            String val = msg.getStringProperty("JMSX_FRAGMENT_SIZE");
            if(val != null){
                int size = Integer.parseInt(val);
                if(size < lmState.getFragmentSize())
                    fragmentSize = size;
            }
            val = msg.getStringProperty("JMSX_WINDOW_SIZE");
            if(val != null){
                int size = Integer.parseInt(val);
                if(size < lmState.getWindowSize())
                    windowSize = size;
            }
            //fetch the props specified in the request message
            if ( resuming ) {
                String sProp;
                sProp = msg.getStringProperty("JMSX_LM_NEXT_FRAGMENT");
                if(sProp != null)
                {
                    // Resumes at the receiver's requested fragment, with sentFragments counting
                    // everything before it as already sent.
                    nextFragment = Long.parseLong(sProp);
                    sentFragments = nextFragment -1; 
                    //don't increment the nextFragment. Do this only after sending
                    //the previous one.
                }
            }
        }
        catch(JMSException ex)
        {
            if(TRACE.LMS > 1)
                System.out.println("Request timeout while processing the message <><><><><>");

            // Any JMS failure reading the request becomes an UnsuccessfulOperationException
            // carrying the request timeout interval.
            throw new UnsuccessfulOperationException(LMSenderThread.class,
            "LM_REQUEST_PROCESS_FAILURE", "_Request_timeout_interval_::_",
            new Long(lmState.getRequestTimeoutInterval()), ex);
        }
    }
}
