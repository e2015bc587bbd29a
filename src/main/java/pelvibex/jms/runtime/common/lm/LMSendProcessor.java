package pelvibex.jms.runtime.common.lm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidFileNameException;
import pelvibex.jms.common.OperationTimedOutException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.PelvibexLMErrorCodes;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.lm.LMState;
import pelvibex.jms.lm.LMTransferStatus;
import pelvibex.jms.runtime.TRACE;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * This class is used to handle sending of large messages
 *
 */
public class LMSendProcessor implements PelvibexLMErrorCodes {
    /**
     * Static, so shared by every processor in the JVM.
     */
    private static int  resumeFileIndex = 0;    //Index for the resume file which ends with f_0, f_1 etc

    private static int processorCount = 0;

    /**
     * Static count of processors currently inside their request loop. checkClose reads it.
     */
    private static int  waitingProducerCount = 0;

    private ILMRecoverable   lmMessage = null;

    private ILMSession lmSession;             //session associated with this LMSendProcessor

    private javax.jms.Queue           requestQueue;             //request queue where it eagerly listens for client(s) requests

    private LMState lmState;                  //this is StateFile

    /**
     * Changed only in synchronized methods, because sender threads and the request loop both
     * update it.
     */
    private int  activeConsumerCount;    //number of consumers to whom fragments are sent

    private int  deliveryMode;           //delivery mode for the large message sent

    private boolean  acceptingRequests = true;   //boolean flag indicating whether the producer should accept request from consumers

    private boolean  isPublisher;             //indicating whether the delivery model is publish subscribe

    private boolean  continuousSend;          //used for Eager multicast, wherein fragments are sent until timeout occurs

    private int ownerCount = 0;

   /**
    * Initization parameters
    *
    * @param session session on which this LMSendProcessor is associated with
    * @param message JMS Message which is to be sent in parts
    * @param isPublisher  indicating whether the message is being sent to only one consumer / multiple consumers
    * @param continuousSend indicates whether the request processing thread flow is to turned out of loop even if timeout did not occur during waiting for requests. (Used for Eager multicast to send to as many consumers as can).

    */
    public LMSendProcessor(QueueSession session, ILMRecoverable message, boolean isPublisher,
            boolean continuousSend) {
        synchronized (this) {
            processorCount++;
            ownerCount++;
            if (TRACE.LMS > 1)
                System.out.println(" Incrementing A Processor Count now Value for this Processor Count is " + processorCount
                        + "OwnerCount is " + ownerCount);
        }
        lmSession = (ILMSession) session;
        lmMessage = message;
        this.isPublisher = isPublisher;
        this.continuousSend = continuousSend;
        if (!isPublisher) {
            if (TRACE.LMS > 3)
                System.out.println("Before incrementing Send processor count = "
                        + lmMessage.getLMState().getsendprocessorcount());
            // Non-publishers register on the shared state here and deregister after their request
            // loop. checkClose waits for this count to return to zero.
            lmMessage.getLMState().incrementsendprocessorcount();
            if (TRACE.LMS > 3)
                System.out.println("After incrementing Send processor count = "
                        + lmMessage.getLMState().getsendprocessorcount());
        }

    }

    /**
     * This method increments the number for generating the resume file name
     */
    private static synchronized void incrementFileIndex() {
        resumeFileIndex++;
    }

    /**
     * This method increments the number of producers who are waiting for
     * requests from new consumers
     */
    private static synchronized void incrementWaitingProducers() {
        waitingProducerCount++;
    }

    /**
     * This method decrements the number of producers who are waiting for
     * requests from new consumers
     */
    private static synchronized void decrementWaitingProducers() {
        waitingProducerCount--;
    }

    /**
     * This method initiates the flow.
     *
     * @throws javax.jms.JMSException
     *             if any failure or error occurs during sending the JMS messages like
     *             failure to create topics, or queues, publishers , receivers or invalid serialized message
     * @throws pelvibex.jms.common.InvalidFileNameException
     *             if the source file is empty or cannot be read
     * @throws pelvibex.jms.common.PelvibexException
     *             if the small message failure, or in case of an operation timeout.
     * @throws pelvibex.jms.common.IllegalOperationException
     *             if an attempt is made to send the object which of type LMMessage and the session
     *             is Client support enabled
     */
    public void processLM() throws InvalidFileNameException, IllegalOperationException, PelvibexException,
            JMSException {

        // Large messages cannot be sent on a connection with client support enabled.
        if (lmSession.getOwnerConnection().isCSPEnabled())
            throw new IllegalOperationException(LMSendProcessor.class, "LM_CSP_ENABLED");
        lmState = lmMessage.getLMState();
        long length;

        if (TRACE.LMS > 1)
            System.out.println("Creating the Request Queue");
        // Created before setupTransfer, which sets this queue as the message's reply-to.
        requestQueue = lmSession.createTemporaryQueue();

        //Call the connection just to create a "large message ID" and "source file"
        if (!isPublisher)
            setupTransfer();

        // For non-publishers the source file was just set by setupTransfer from JMSX_LM_PATH. A
        // publisher relies on the path already held in the state.
        String sourceFileName = lmState.getSourceFile();
        try {
            RandomAccessFile file = new RandomAccessFile(sourceFileName, "r");
            length = file.length();
            // An empty file is rejected as an invalid source, the same as an unreadable one.
            if (length <= 0) {
                if (TRACE.LMS > 2)
                    System.out.println("Source file specified is of 0 bytes. Source file Name : " + sourceFileName);
                throw new InvalidFileNameException(LMSendProcessor.class, "LM_INVALID_SOURCE_FILE",
                        "Source_file_is_empty", sourceFileName);
            }
            file.close();
        }
        catch (IOException iex) {
            if (TRACE.LMS > 1) iex.printStackTrace();
            throw new InvalidFileNameException(LMSendProcessor.class, "LM_INVALID_SOURCE_FILE", "Source_file_Name:",
                    sourceFileName, iex);
        }
        // To set the size of the large message ...so that it can be used in
        // calculations of redelivery delay etc
        try {
            if (TRACE.LMS > 2)
                System.out.println("Setting the LMMessage file's size in the message");
            ((Message) lmMessage).setStringProperty("JMSX_LM_MESSAGE_SIZE", String.valueOf(length));
        }
        catch (JMSException jex) {
            throw jex;
        }

        if (isPublisher) {
            /*Need to set for availability message only*/
            deliveryMode = lmState.getDeliveryMode();

            if (TRACE.LMS > 1)
                System.out.println("Processe No : checking validity of consumers :" + processorCount);
            // check if any receivers exist
            checkConsumers();
            if (TRACE.LMS > 1)
                System.out.println("Processe No Sending availabilty message:" + processorCount);
            // send availability message for large message
            sendAvailabilityMessage();
            //Finally wait
            if (TRACE.LMS > 1)
                System.out.println("Processe No waiting on the request queue :" + processorCount);
            // Only publishers wait for requests here. For non-publishers this method returns after
            // copying the LMS properties.
            waitForRequests(true);
        }
        else {
            if (TRACE.LMS > 1)
                System.out.println("Setting all LMS properties as JMS proeprties");
            setLMSProperties();
        }

    }

    /**
     * Starts listening for consumer requests and spawns a new
     * LMSenderThread object when requests arrive. This is the main flow of the
     * sending entity.
     *
     * @param isPublisher indicating whether the delivery model is publisher/ subscriber
     *
     * @throws PelvibexException
     *             of any general failure occurs during flow
     * @throws OperationTimedOutException
     *             if the consumer does not respond after being notified within the timeout specified during send.
     */
    public void waitForRequests(boolean isPublisher) throws OperationTimedOutException, PelvibexException {
        try {

            // The message's own delivery mode replaces the one held in the state and is written
            // back to it.
            deliveryMode = ((Message) lmMessage).getJMSDeliveryMode();
            lmState.setDeliveryMode(deliveryMode);
            // create a Receiver for the request queue

            QueueReceiver recv = lmSession.createReceiver(requestQueue);
            if (TRACE.LMS > 1)
                System.out.println("Create a Receiver on RequestQueue  " + requestQueue + " With ProcessCount "
                        + processorCount + "For thread " + Thread.currentThread().getName() + "OwnerCount is "
                        + ownerCount);

            boolean infinite = false;
            long time = lmState.getRequestTimeoutInterval();
            // An interval of zero means wait without limit.
            if (time == 0) infinite = true;

            // reset the number of consumers to zero to signify no consumers are
            // accepted at this point
            int cid = 0;

            if (TRACE.LMS > 1)
                System.out
                        .println("Incrementing the number of producers who are waiting for request from consumers"
                                + Thread.currentThread().getName() + "OwnerCount is " + ownerCount);
            // Paired with the decrement after the loop, or with the one before the timeout
            // exception thrown inside the loop.
            incrementWaitingProducers();

            // The loop runs while time is positive, or forever when the interval was zero. A
            // negative interval skips it entirely, so no exception is raised and the method goes
            // straight to shutting off requests.
            while (!(time <= 0 && !infinite)) {

                long startTime = System.currentTimeMillis();
                if (TRACE.LMS > 1)
                    System.out.println("On Receiver side : Time Remaining :" + time + "waitInfinitely : " + infinite
                            + Thread.currentThread().getName());
                Message message = recv.receive(time);
                if (TRACE.LMS > 1)
                    System.out.println("Received a message on the Request Queue or time occured : "
                            + Thread.currentThread().getName());

                if (message == null) {
                    if (TRACE.LMS > 1)
                        System.out.println("Received Message is Null on   " + requestQueue + " With ProcessCount "
                                + processorCount + "For thread : " + Thread.currentThread().getName() + " OwnerCount is "
                                + ownerCount);

                    // A null with no request accepted yet means the whole interval passed without
                    // a consumer, so it is a timeout. After at least one request, a publisher
                    // keeps waiting, with the same time, while any sender is still active.
                    // Otherwise the loop ends.
                    if (cid == 0) {
                        if (TRACE.LMS > 1)
                            System.out.println("Received Message is Null wiht ConsumerCOunt is zero  " + requestQueue
                                    + " With ProcessCount " + processorCount + "For thread : "
                                    + Thread.currentThread().getName() + "OwnerCount is " + ownerCount);
                        // The counts taken for this wait are given back as after the loop, but the
                        // transfer is left open, so the message can still be resumed.
                        decrementWaitingProducers();
                        if (!isPublisher) lmMessage.getLMState().decrementsendprocessorcount();
                        if (waitingProducerCount == 0) lmSession.getOwnerConnection().setWaitingForRequests(false);
                        throw new OperationTimedOutException("LM_REQUEST_TIMEOUT", " Request timeout interval : "
                                + lmState.getRequestTimeoutInterval() + ":m_largeMessage" + lmMessage.getClass().getName());
                    }
                    else if (isPublisher && activeConsumerCount > 0) {
                        // do nothing, resume the loop;
                        if (TRACE.LMS > 1)
                            System.out.println("Received Message is Null and resuming with ActiveConsumerCOunt "
                                    + activeConsumerCount + "Request Queue" + requestQueue + " With ProcessCount "
                                    + processorCount + "For thread " + Thread.currentThread().getName() + "OwnerCount is "
                                    + ownerCount);
                    }
                    else
                        break;
                }
                else {

                    if (TRACE.LMS > 1)
                        System.out.println("Creating fragments queue");
                    Queue fragQueue = (Queue) message.getJMSReplyTo();
                    cid++;
                    int consumerId = cid;
                    // A publisher takes the consumer id from the request. Otherwise it is the
                    // running count of accepted requests, starting at 1.
                    if (isPublisher) consumerId = message.getIntProperty("JMSX_LM_CONSUMER_ID");

                    LMSenderThread threadToInvoke = new LMSenderThread(this, fragQueue, lmSession, lmMessage, message,
                            isPublisher, consumerId);
                    Thread LMSenderThread = new Thread(threadToInvoke, "SenderThread");
                    LMSenderThread.setName("SENDERTHREAD" + consumerId);

                    if (TRACE.LMS > 1)
                        System.out.println("Starting sender thread" + LMSenderThread.getName()
                                + "For Processor COunt " + processorCount + "OwnerCount is " + ownerCount);
                    // increment the active consumer count before checking continuous send
                    if (TRACE.LMS > 1)
                        System.out.println("Incrementing active consumer count");
                    // Counted before the thread is started, so the count is already above zero by
                    // the time that thread can run.
                    incrementActiveConsumerCount(isPublisher);

                    if (continuousSend) {
                        if (TRACE.LMS > 1)
                            System.out.println("Invoking the LMSender thread with Name : " + LMSenderThread.getName()
                                    + " With processorCOunt " + processorCount + "OwnerCount is " + ownerCount);
                        LMSenderThread.start();

                        // Only continuous send charges elapsed time against the budget. For
                        // example, 5000 ms left and a request arriving after 1200 ms leaves 3800
                        // ms. With an infinite wait, time stays 0, which receive treats as no
                        // limit.
                        if (!infinite) time = time - (System.currentTimeMillis() - startTime);
                    }
                    else {
                        if (TRACE.LMS > 1)
                            System.out.println("Invoking the LMSender threads with m_bIsPublisher = false");
                        LMSenderThread.start();
                        // Without continuous send, exactly one request is served and the loop
                        // ends.
                        break;
                    }
                }
            }
            // Cleared after the loop on both exit paths, never before, so checkClose cannot close
            // while requests may still arrive.
            acceptingRequests = false;

            if (TRACE.LMS > 1) System.out.println("Decreasing number of producers waiting for requests from consumers");
            decrementWaitingProducers();
            if (TRACE.LMS > 1)
                System.out.println(">>>>>>>>>>>>>>  Before decreasing Send processor count = " + lmState.getsendprocessorcount());
            // Mirrors the constructor, which increments this count only for non-publishers.
            if (!isPublisher) {
                lmMessage.getLMState().decrementsendprocessorcount();
                if (TRACE.LMS > 1)
                    System.out.println(">>>>>>>>>After decrementing Send processor count = "
                            + lmMessage.getLMState().getsendprocessorcount());
            }
            if (TRACE.LMS > 1) System.out.println("Checking in send processor whether all the transfers are completed or not");
            // Called here as well as from elsewhere, so a transfer whose senders all finished
            // while requests were still accepted is still closed.
            checkClose();

        }
        catch (JMSException ex) {
            if (TRACE.LMS > 3) ex.printStackTrace();
            throw new UnsuccessfulOperationException("LM_REQUEST_PROCESS_FAILURE", ex);
        }

    }

    /**
     * This method increments the number of consumers to which the large message
     * is being sent. The state is stored only when not publishing.
     */
    synchronized void incrementActiveConsumerCount(boolean isPublisher) {
    	activeConsumerCount++;
    	
    	// Publishers keep the count only in memory. The decrement below always stores it.
    	if(isPublisher)return;
    	
    	lmState.setConsumerCount(activeConsumerCount);
        try {
            lmState.store();
        }
        catch (IOException iex) {
            if (TRACE.LMS > 1) iex.printStackTrace();
        }
    }
    /**
     * This method decrements the number of consumers to which the large message
     * is being sent.
     */
    synchronized void decrementActiveConsumerCount() {
        activeConsumerCount--;
        lmState.setConsumerCount(activeConsumerCount);
        try {
            lmState.store();
        }
        catch (IOException iex) {
            if (TRACE.LMS > 1) iex.printStackTrace();
        }
    }

    /**
     * This method checks whether all consumers have completed the transfer of
     * all the fragments. If so, the state is marked complete and stored, the
     * transfer is closed and an LMStatus event is raised to the client.
     */
    synchronized void checkClose() {
        // waitingProducerCount is static, so the connection is told to stop waiting only when no
        // processor in this JVM is waiting.
        if (waitingProducerCount == 0) {
            lmSession.getOwnerConnection().setWaitingForRequests(false);
        }
        // The transfer closes only when no sender is active, this processor has stopped taking
        // requests, and no non-publisher processor still holds the state's send count. The last of
        // the three to reach its final value triggers the close.
        if (activeConsumerCount == 0 && !acceptingRequests
                && (lmMessage.getLMState().getsendprocessorcount() == 0)) {
            lmState.setMessageStatus(LMTransferStatus.LM_TRANSFER_DONE);
            try {
                lmState.store();
            }
            catch (IOException iex) {
                if (TRACE.LMS > 1) iex.printStackTrace();
            }
            lmState.closeTransfer();
            try {
                // Reads the size that processLM stored on the message before any request was
                // served.
                long messageSize = Long.parseLong(((Message) lmMessage).getStringProperty("JMSX_LM_MESSAGE_SIZE"));
                LMTransferStatus status = new LMTransferStatus(messageSize, LMTransferStatus.LM_ALL_TRANSFER_DONE);
                if (TRACE.LMS > 1)
                    System.out.println("Transfer is done for Thread : " + Thread.currentThread().getName()
                            + "With PRocessor COunt " + processorCount);
                status.setBytesTransferred(messageSize);
                status.setLargeMessage(lmMessage);
                lmMessage.raiseLMStatus(status, null);
            }
            catch (JMSException jex) {
                if (TRACE.LMS > 1) jex.printStackTrace();
            }

        }

    }

    
    /**
     * this mehtod is used to add the lmslogical headers to message as JMS properties
     */
    private void setLMSProperties(){
    	Properties lmsProperties= lmState.getLMSProperties();
    	Enumeration e=lmsProperties.keys();
    	// Each LMS property is copied as a string property. A key the message rejects is skipped
    	// and the rest are still copied.
    	while(e.hasMoreElements()){
    		try{
    			String key=(String)e.nextElement();
    			String value=(String)lmsProperties.get(key);
    			((Message)lmMessage).setStringProperty(key,value);
    		}catch(JMSException jmsE){
    			if(TRACE.LMS>3)jmsE.printStackTrace();
    		}
    	}
    }
    /**
     * This method sends the availability message to the queue named
     * JMSX_LMS_QUEUE, with the request queue set as its reply-to destination.
     *
     * @exception PelvibexException
     *                if any general failure occurs during creation of the
     *                availability queue and sending to it
     */
    private void sendAvailabilityMessage() throws PelvibexException {
        try {
            // Fixed at one, so the loop below sends the availability message once.
            int consumers = 1;
            if (TRACE.LMS > 1)
                System.out
                        .println("Sending the availability message, Created the availabilty queue *******");

            Queue tmpQueue = lmSession.createQueue("JMSX_LMS_QUEUE");
            if (TRACE.LMS > 1)
                System.out.println("Creating a sender on availability queue ******");
            QueueSender sender = lmSession.createSender(tmpQueue);

            // create and send availability message with setJMSReplyTo as the
            // request queue
            // to which all requests originate
            Message message = lmSession.createMessage();
            // Consumers read the reply-to to know where to send their fragment requests.
            message.setJMSReplyTo(requestQueue);
            if (TRACE.LMS > 1)
                System.out.println("Create Message with setJMSReplyTo RequestQueue " + requestQueue + "ProcessCount is "
                        + processorCount);
            message.setStringProperty("JMSX_LM_MESSAGE_ID", lmState.getLargeMessageID());

            for (int i = 1; i <= consumers; i++) {
                // Sent with priority 4, the JMS default, and the response timeout as its
                // time-to-live, so an unclaimed availability message expires.
                sender.send(message, deliveryMode, Message.DEFAULT_PRIORITY, this.lmState
                        .getResponseTimeoutInterval());
                if (TRACE.LMS > 1)
                    System.out.println("Sending the Message for consumer no **** = " + i + "Processor Count "
                            + processorCount);
            }
        }
        catch (JMSException jex) {
            if (TRACE.LMS > 3) jex.printStackTrace();
            throw new UnsuccessfulOperationException("LM_SEND_AVAILABILITY_FAILURE", jex);
        }

    }

    /**
     * This method sets up the State Information and resume file name This
     * information is the Store for all the further LMS operations for this
     * message.
     */
    private void setupTransfer() throws JMSException {
        String id = lmSession.getOwnerConnection().createLargeMessageID();
        lmState.setLargeMessageID(id);

        if (TRACE.LMS > 2)
            System.out.println("Setting the LM_PATH for the larger message");
        lmState.setSourceFile(((Message)lmMessage).getStringProperty("JMSX_LM_PATH"));

        if (TRACE.LMS > 2)
            System.out.println("Setting the request queue");
        ((Message)lmMessage).setJMSReplyTo(requestQueue);

        if (TRACE.LMS > 2)
            System.out.println("Setting the Resume file name");
        String resumeDir = lmSession.getOwnerConnection().getResumeDirectory();
        // Used when the connection has no resume directory configured. mkdir's result is ignored,
        // so an existing directory is accepted.
        if (resumeDir == null) resumeDir = ".\\resumeDir";
        (new File(resumeDir)).mkdir();
        // Incremented before the name is built, so the first resume file ends in _f_1.
        incrementFileIndex();

        // For example, large message ID M and index 2 give JMSX_LM_producer_M_f_2 inside
        // resumeDir.
        String resumefileWithoutPath = "JMSX_LM_producer_" + lmState.getLargeMessageID() + "_f_" + resumeFileIndex;
        String resume = resumeDir + File.separator + resumefileWithoutPath;

        lmState.setResumeFile(resume);

    }

    /**
     * Hook for checking whether there are any consumers listening; it
     * currently performs no check.
     */
    private void checkConsumers() throws UnsuccessfulOperationException, PelvibexException {
    }

}
