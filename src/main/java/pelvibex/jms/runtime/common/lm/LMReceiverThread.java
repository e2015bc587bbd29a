/*
 * Receives a large message sent as a series of fragment messages, writes the fragments into a
 * target file and acknowledges them to the sender in windows. The constructor opens the file
 * writer. For a new transfer it sends a request to the announcing message's reply-to queue. For a
 * resume it first waits on the shared availability queue for the sender's notice and then answers
 * it. run then builds the ack sender and fragment receiver, loops in receiveFragments until the
 * end-of-transfer fragment, and reports progress, completion or failure through the recoverable
 * message. Progress is kept in the shared LMState after every written fragment, and the volatile
 * stopped flag lets stopTransfer end the loop.
 */
package pelvibex.jms.runtime.common.lm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.PelvibexLMErrorCodes;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.lm.ILMTransferThread;
import pelvibex.jms.lm.LMState;
import pelvibex.jms.lm.LMStatusListener;
import pelvibex.jms.lm.LMTransferStatus;
import pelvibex.jms.runtime.TRACE;

import java.io.File;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

public class LMReceiverThread implements Runnable, ILMTransferThread, PelvibexLMErrorCodes
{
    /**
     * Counter shared by every receiver in the process and incremented under the class lock. Its
     * value goes at the end of each resume file name, so two receivers with the same consumer
     * number created in the same millisecond still get different names.
     */
    private static int resumeFileCounter = 0;
    private ILMSession session;
    /**
     * Becomes false only when a fragment carrying JMSX_LM_END_OF_TRANSFER is written. If it is
     * still true when receiveFragments returns, the loop ended on a cancel or stop notice and the
     * transfer is not complete.
     */
    private boolean hasMoreFragments = true;
    /**
     * Created in run with no default destination, so every send names its queue, normally
     * ackQueue.
     */
    private QueueSender ackSender = null;
    private QueueReceiver fragmentReceiver = null;
    /**
     * Taken from the reply-to of incoming fragments and null until the first fragment that carries
     * one. stopTransfer tells the sender directly only when it is set.
     */
    private Queue ackQueue = null;
    /**
     * Temporary queue created by sendResumeRequest or waitForAvailability and sent to the sender
     * as the reply-to, so fragments arrive on it.
     */
    private Queue fragmentQueue = null;

    private boolean resume = false;
    /**
     * A byte, so it wraps from 127 to -128. The modulo tests against the status frequency still
     * only compare the remainder with zero.
     */
    private byte ackCount;
    /**
     * Counts data fragments, including dropped out-of-sequence ones, and is used only in error
     * details.
     */
    private int fragmentsReceived;
    /**
     * Starts from the stored state and is replaced by JMSX_WINDOW_SIZE from any fragment that
     * carries a reply-to.
     */
    private int windowSize;
    private LMFileWriter fileWriter;
    private LMState state;
    private LMStatusListener statusListener;
    private ILMRecoverable recoverable;
    /**
     * Read from the state when resuming. Otherwise it is 0 until applySenderProperties takes it
     * from a fragment, and that value is the one passed to unregisterLMThread.
     */
    private int consumerID;
    /**
     * Volatile because stopTransfer writes it while run reads it in the receive loop.
     */
    private volatile boolean stopped = false;

    /**
     * The session must be an ILMSession and the recoverable object must also be a Message, since
     * its reply-to and delivery mode are read through a cast. On success the connection stops
     * waiting for requests and its active transfer count goes up by one. finishTransfer later
     * takes that one back.
     */
    public LMReceiverThread(QueueSession session, ILMRecoverable recoverable, boolean resume, int consumerNumber)
            throws IllegalOperationException,
            UnsuccessfulOperationException, PelvibexException
    {
        this.resume = resume;
        this.recoverable = recoverable;
        this.statusListener = recoverable.getLMStatusListener();
        this.state = recoverable.getLMState();
        windowSize = state.getWindowSize();
        try
        {
            this.session = (ILMSession) session;
            // A CSP-enabled connection is rejected before any file is opened.
            if (this.session.getOwnerConnection().isCSPEnabled())
                throw new IllegalOperationException(LMReceiverThread.class, "LM_CSP_ENABLED");
            // The writer gets the total size and fragment size from the state. The resume flag is
            // passed on, so a resumed transfer reopens the existing target.
            fileWriter = new LMFileWriter(state.getTargetFileName(), this.resume);
            fileWriter.setLength(state.getMessageSize());
            fileWriter.setFragmentSize(state.getFragmentSize());
            // Only a new transfer gets a new resume file path. A resume keeps the path already
            // stored in the state.
            if (!this.resume)
            {
                String resumeDirectory = this.session.getOwnerConnection().getResumeDirectory();
                if (resumeDirectory == null)
                    resumeDirectory = ".\\resumeDir";
                File dir = new File(resumeDirectory);
                // Nothing happens when the directory already exists.
                dir.mkdir();
                int counter;
                // The increment and the read share one class lock, so counter is this thread's own
                // increment. The synchronized incrementCounter takes the same lock again, which is
                // allowed because it is reentrant.
                synchronized (LMReceiverThread.class)
                {
                    incrementCounter();
                    counter = resumeFileCounter;
                }
                // With consumer number 3 and counter 7 this gives JMSX_LM_consumer_3_<current
                // millis>_f_7.
                String fileName = "JMSX_LM_consumer_" + consumerNumber + "_" + System.currentTimeMillis() + "_f_" + counter;
                String resumeFilePath = resumeDirectory + File.separator + fileName;
                state.setResumeFile(resumeFilePath);
            }
            if (resume)
            {
                consumerID = state.getConsumerID();
                if (TRACE.LMS > 1)
                    System.out.println("Calling wairForMessageAvailability");
                // Blocks until the sender posts an availability notice for this message id, or
                // throws if the transfer was cancelled, stopped or timed out.
                waitForAvailability();
            } else
            {
                if (TRACE.LMS > 1)
                    System.out.println("Receiver sending the response on the Request queue ");
                // The request goes out first. The announcing message's delivery mode is then saved
                // in the state before it is stored. A store failure is ignored, and the transfer
                // goes on without saved state.
                sendResumeRequest();
                state.setDeliveryMode(((Message) recoverable).getJMSDeliveryMode());
                try
                {
                    state.store();
                } catch (IOException ex)
                {
                }
            }
            this.session.getOwnerConnection().setWaitingForRequests(false);
            this.session.getOwnerConnection().incrementActiveTransferCount();
        } catch (JMSException ex)
        {

            if (TRACE.LMS > 3)
                ex.printStackTrace();
            if (TRACE.LMS > 1)
                System.out.println("Exception occured in the receiver constructor");
            // fileWriter is null when the LMFileWriter constructor itself failed, so there is
            // nothing to close then.
            if (fileWriter != null)
                closeFileWriter();
            // Only JMS errors are wrapped here. Pelvibex exceptions from waitForAvailability pass
            // through unchanged.
            throw new UnsuccessfulOperationException(LMReceiverThread.class, "LM_INITIALIZATION_ERROR",
                    "Exception_occured_while_initializing_the_receive_process", ex);
        }
    }


    private static synchronized void incrementCounter()
    {
        resumeFileCounter++;
    }

    public int getConsumerID()
    {
        return consumerID;
    }

    /**
     * Runs the transfer on its own thread. Every path past the first check unregisters this
     * receiver under consumerID before returning.
     */
    public void run()
    {
        // If stopTransfer came first, this returns at once, raising no status and not
        // unregistering.
        if (stopped)
            return;
        try
        {
            if (TRACE.LMS > 1)
                System.out.println("Create a sender for sending acks");
            ackSender = session.createSender(null);
            // Acks use the same delivery mode as the announcing message.
            ackSender.setDeliveryMode(((Message) recoverable).getJMSDeliveryMode());
            if (TRACE.LMS > 1)
                System.out.println("Create a receiver on fragments queue" + fragmentQueue);
            fragmentReceiver = session.createReceiver(fragmentQueue);
        } catch (JMSException ex)
        {
            if (TRACE.LMS > 1)
                ex.printStackTrace();
            // stopTransfer already called finishTransfer(false), so skipping it here keeps the
            // connection's active count from being decremented twice.
            if (!stopped)
            {
                LMTransferStatus status = createStatus(LMTransferStatus.LM_TRANSFER_ERR);
                recoverable.raiseLMStatus(status, new UnsuccessfulOperationException(LMReceiverThread.class,
                        "LM_INITIALIZATION_ERROR", ex));
                finishTransfer(false);
            }
            recoverable.unregisterLMThread(consumerID);
            return;
        }

        try
        {
            // IN_PROGRESS is raised at start and for progress, DONE once the final fragment is
            // handled, and ERR on failure.
            LMTransferStatus status = createStatus(LMTransferStatus.LM_TRANSFER_IN_PROGRESS);
            // Checked again after building the status, so a stop between setup and here raises no
            // IN_PROGRESS.
            if (stopped)
                return;
            recoverable.raiseLMStatus(status, null);
            if (TRACE.LMS > 1)
                System.out.println("Receiving the fragments");
            receiveFragments();
            // A cancel or stop notice ended the loop. finishTransfer(false) closes the file but
            // leaves the state open, so a stopped transfer can be resumed.
            if (hasMoreFragments)
            {
                if (!stopped)
                    finishTransfer(false);
                return;
            }
            // Recorded in the state before finishTransfer(true) closes it.
            state.setMessageStatus(LMTransferStatus.LM_TRANSFER_DONE);
            if (TRACE.LMS > 1)
                System.out.println("Closing the receicer thread and other resources");
            finishTransfer(true);

        } catch (PelvibexException e)
        {
            if (TRACE.LMS > 3)
                e.printCompleteStackTrace();
            // When stopped is set, the exception usually comes from the loop's own
            // LM_TRANSFER_CANCELLED check, and stopTransfer has already cleaned up, so no ERR
            // status is raised.
            if (stopped)
                return;
            LMTransferStatus status = createStatus(LMTransferStatus.LM_TRANSFER_ERR);
            recoverable.raiseLMStatus(status, e);
            finishTransfer(false);
        }finally
        {
            recoverable.unregisterLMThread(consumerID);
        }

    }

    /**
     * Ends the transfer at the user's request. cancelled true marks a cancel and closes the state.
     * false marks a stop and keeps the state, so the transfer can be resumed. Both cases post a
     * notice to the sender.
     */
    public void stopTransfer(boolean cancelled)
    {

        if (TRACE.LMS > 1)
            System.out.println("Stopping the transfer ******");
        // Set before anything else so the receive loop and run see it as early as possible.
        stopped = true;
        Message msg = null;
        // The direct notice needs both the ack queue and the ack sender. The queue is set only by
        // fragments received after run created the sender.
        if (ackQueue != null)
        {
            try
            {
                msg = session.createMessage();

                if (cancelled)
                {
                    if (TRACE.LMS > 2)
                        System.out.println("Receiver cancelled the transfer ******");
                    msg.setBooleanProperty("JMSX_LM_TRANSFER_CANCELLED", true);
                } else
                {
                    if (TRACE.LMS > 2)
                        System.out.println("Receiver stopped the message transfer ******");
                    msg.setBooleanProperty("JMSX_LM_TRANSFER_STOPPED", true);
                }

                if (TRACE.LMS > 2)
                    System.out.println("Informing the Sender side about stopping transfer ******");
                ackSender.send(ackQueue, msg);
            } catch (JMSException ex)
            {
                if (TRACE.LMS > 3)
                    ex.printStackTrace();
            }
        }
        QueueSender availabilitySender = null;
        try
        {
            if (TRACE.LMS > 3)
                System.out.println("Creating the availability queue *****");
            // The same queue name waitForAvailability listens on.
            Queue availabilityQueue = session.createQueue("JMSX_LMS_QUEUE");

            if (TRACE.LMS > 3)
                System.out.println("Creating a sender on Availabilty queue******");
            availabilitySender = session.createSender(availabilityQueue);

            // The notice is posted to the shared availability queue under the large message
            // id, which is what a resuming receiver's selector in waitForAvailability waits for.
            if (msg == null)
            {
                // Built here only when no direct notice was created, so the availability queue
                // always gets a cancel or stop flag.
                msg = session.createMessage();
                msg.setBooleanProperty(cancelled ? "JMSX_LM_TRANSFER_CANCELLED" : "JMSX_LM_TRANSFER_STOPPED", true);
            }
            // The message id is what the resuming receiver's selector matches on.
            msg.setStringProperty("JMSX_LM_MESSAGE_ID", state.getLargeMessageID());

            availabilitySender.send(msg);
        } catch (JMSException ex)
        {
            if (TRACE.LMS > 3)
                ex.printStackTrace();
        } finally
        {
            if (availabilitySender != null)
            {
                try
                {
                    availabilitySender.close();
                } catch (JMSException ex)
                {
                    if (TRACE.LMS > 3)
                        ex.printStackTrace();
                }
            }
        }
        if (TRACE.LMS > 1)
            System.out.println("Freeing the system resources******");
        // false means no DONE status and the state stays open. The cancel case closes it just
        // below.
        finishTransfer(false);

        if (cancelled)
            state.closeTransfer();
    }

    /**
     * Answers the announcing message through its reply-to queue with the fragment size, next
     * fragment index and window size from the state, all as string properties. The reply-to is set
     * to the fragment queue, which the sender uses as the destination for fragments.
     */
    private void sendResumeRequest() throws JMSException
    {
        Queue ResponseQueue = (Queue) ((Message) recoverable).getJMSReplyTo();
        QueueSender replySender = null;
        if (TRACE.LMS > 1)
            System.out.println("Creating the sender on the Request Queue");
        replySender = session.createSender(ResponseQueue);
        replySender.setDeliveryMode(((Message) recoverable).getJMSDeliveryMode());
        if (TRACE.LMS > 1)
            System.out.println("Creating the fragment queue if fragment queue in the message received in NULL");
        if (fragmentQueue == null)
            fragmentQueue = session.createTemporaryQueue();

        Message fileInforequest = session.createMessage();

        fileInforequest.setStringProperty("JMSX_FRAGMENT_SIZE", String.valueOf(state.getFragmentSize()));
        fileInforequest.setStringProperty("JMSX_LM_NEXT_FRAGMENT", String.valueOf(state.getNextFragment()));
        fileInforequest.setStringProperty("JMSX_WINDOW_SIZE", String.valueOf(state.getWindowSize()));
        fileInforequest.setJMSReplyTo(fragmentQueue);

        replySender.send(fileInforequest);
        // The sender is closed right after the single request. A send failure reaches the
        // constructor as a JMSException.
        replySender.close();
        if (TRACE.LMS > 1)
            System.out.println("Sent the message to the Request queue");

    }

    /**
     * Used only when resuming. It waits on the shared availability queue for a notice carrying
     * this message id, throws on timeout, cancel or stop, and otherwise answers through the
     * notice's reply-to with the next fragment index and the consumer id.
     */
    private void waitForAvailability() throws UnsuccessfulOperationException,PelvibexException
    {
        QueueReceiver availabilityReceiver = null;
        try
        {
            Queue availabilityQueue = session.createQueue("JMSX_LMS_QUEUE");
            if (TRACE.LMS > 1)
                System.out.println("Availabilty Queue name =====: " + availabilityQueue.getQueueName());
            // For message id abc the selector is JMSX_LM_MESSAGE_ID = 'abc', so only notices for
            // this transfer are taken.
            String selector = "JMSX_LM_MESSAGE_ID = '" + state.getLargeMessageID() + "'";
            if (TRACE.LMS > 3)
                System.out.println("Selector on Availabilty queue : >>>>>" + selector);
            availabilityReceiver = session.createReceiver(availabilityQueue, selector);

            // A timeout of -1 means wait indefinitely
            long timeoutInterval = state.getResumeTimeoutInterval();
            Message availabilityMessage;
            // A stop notice sent before this wait is left from the stop being resumed: it is taken
            // off and the wait goes on.
            long waitStart = System.currentTimeMillis();
            // A stop notice whose JMS timestamp is earlier than waitStart is consumed and the wait
            // repeats. A stop notice sent after the wait began still ends it.
            do
            {
                if (timeoutInterval == -1L)
                {
                    // With no limit, the receive is repeated in 15-second steps until a message
                    // arrives, so the null check below is reached only with a finite timeout.
                    while ((availabilityMessage = availabilityReceiver.receive(15000)) == null)
                        ;
                } else
                    availabilityMessage = availabilityReceiver.receive(timeoutInterval);
            }
            while (availabilityMessage != null && availabilityMessage.propertyExists("JMSX_LM_TRANSFER_STOPPED")
                    && availabilityMessage.getJMSTimestamp() < waitStart);
            // Closed once the wait is over, so that it takes none of a later suspension's notices.
            availabilityReceiver.close();

            // No notice within the timeout closes both the file and the stored state, so this
            // transfer cannot be resumed again.
            if (availabilityMessage == null)
            {
                closeFileWriter();
                state.closeTransfer();
                throw new UnsuccessfulOperationException(
                        LMReceiverThread.class,
                        "LM_UNABLE_TO_RESUME_RECEIVE",
                        "_Underlying_Reason_:_Receiver_did_not_receive_the_AVAILABILITY_message_on_the_AVAILABILITY_queue,_Queue_Name_:_",
                        availabilityQueue);
            } else if (availabilityMessage.propertyExists("JMSX_LM_TRANSFER_CANCELLED"))
            {
                // A cancel also closes the state, so the transfer cannot be resumed.
                closeFileWriter();
                state.closeTransfer();
                if (TRACE.LMS > 3)
                    System.out.println("Exception thrown transfer cancelled >>>>>>");
                throw new UnsuccessfulOperationException(
                        LMReceiverThread.class,
                        "LM_TRANSFER_CANCELLED",
                        "_Cannot_resume_transfer_as_it_has_been_cancelled_by_the_sender._");
            } else if (availabilityMessage.propertyExists("JMSX_LM_TRANSFER_STOPPED"))
            {
                // A stop closes only the file and keeps the state, so a later resume can try
                // again.
                closeFileWriter();
                if (TRACE.LMS > 3)
                    System.out.println("Exception thrown transfer stopped >>>>>>");
                throw new UnsuccessfulOperationException(
                        LMReceiverThread.class,
                        "LM_TRANSFER_STOPPED",
                        "_Cannot_resume_transfer_as_it_has_been_stopped_by_the_sender._");
            }
            if (TRACE.LMS > 1)
                System.out.println("Receiver has removed the message on Availability queue()++++++");
            Queue ResponseQueue = (Queue) availabilityMessage.getJMSReplyTo();

            if (TRACE.LMS > 3)
                System.out.println("Request Queue from availq message ::)))))))  " + ResponseQueue);

            // The reply goes to the reply-to of the notice, not of the original announcing
            // message.
            QueueSender replySender = session.createSender(ResponseQueue);
            replySender.setDeliveryMode(((Message) recoverable).getJMSDeliveryMode());

            Message fileInforequest = session.createMessage();
            if (fragmentQueue == null)
                fragmentQueue = session.createTemporaryQueue();
            fileInforequest.setJMSReplyTo(fragmentQueue);
            fileInforequest.setStringProperty("JMSX_LM_NEXT_FRAGMENT", String.valueOf(state.getNextFragment()));
            fileInforequest.setIntProperty("JMSX_LM_CONSUMER_ID", consumerID);
            // The request is always persistent and expires after the response timeout, whatever
            // the announcing message's delivery mode.
            replySender.send(fileInforequest, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY,
                    state.getResponseTimeoutInterval());
            replySender.close();
        } catch (PelvibexException e)
        {
            if (TRACE.LMS > 1)
                e.printStackTrace();
            // Pelvibex errors raised above are passed on unchanged. Only JMS errors are wrapped
            // below.
            throw e;
        } catch (JMSException ex)
        {
            if (TRACE.LMS > 1)
                ex.printStackTrace();
            // On a JMS failure the receiver may still be open, so it is closed here. A failure to
            // close is only traced.
            if (availabilityReceiver != null)
            {
                try
                {
                    availabilityReceiver.close();
                } catch (JMSException closeEx)
                {
                    if (TRACE.LMS > 1)
                        closeEx.printStackTrace();
                }
            }
            throw new UnsuccessfulOperationException(
                    LMReceiverThread.class,
                    "LM_UNABLE_TO_RESUME_RECEIVE",
                    ex);
        }
    }

    /**
     * Handles one fragment per pass. It returns normally on a cancel or stop notice or after the
     * final fragment, and throws on a stop, timeout or JMS error.
     */
    private void receiveFragments() throws UnsuccessfulOperationException , PelvibexException
    {
        Message fragMsg = null;
        while (hasMoreFragments)
        {
            // Checked before each receive, so a stop is seen within one response timeout.
            if (stopped)
                throw new UnsuccessfulOperationException(LMReceiverThread.class, "LM_TRANSFER_CANCELLED");
            try
            {
                fragMsg = fragmentReceiver.receive(state.getResponseTimeoutInterval());
            } catch (JMSException ex)
            {
                if (TRACE.LMS > 1)
                    ex.printStackTrace();
                if (TRACE.LMS > 1)
                    System.out.println("Exception is there in receiving the frament <><><><><>");
                throw new UnsuccessfulOperationException(LMReceiverThread.class,
                        "LM_RECEIVE_FRAGMENT_ERROR",
                        "_Fragments_received_till_now_:_",
                        new Long(fragmentsReceived),
                        ex);
            }
            // No fragment within the response timeout ends the transfer as an error. The details
            // carry the timeout and the count received so far.
            if (fragMsg == null)
            {
                if (TRACE.LMS > 1)
                    System.out.println("Fragment received message is null <><><<><><><>");
                throw new UnsuccessfulOperationException(LMReceiverThread.class,
                        "LM_RECEIVE_FRAGMENT_TIMEOUT",
                        "_Timeout_value_:_",
                        new Long(state.getResponseTimeoutInterval()),
                        new Long(fragmentsReceived));
            }

            try
            {
                // Cancel and stop notices from the sender go to the recoverable message, and the
                // loop returns with hasMoreFragments still true.
                if (fragMsg.propertyExists("JMSX_LM_TRANSFER_CANCELLED"))
                {
                    recoverable.cancelTransfer(consumerID);
                    return;
                } else if (fragMsg.propertyExists("JMSX_LM_TRANSFER_STOPPED"))
                {
                    recoverable.suspendTransfer(consumerID);
                    return;
                }

                boolean sendack = false;
                // This counts every data fragment, including out-of-sequence ones dropped below.
                fragmentsReceived++;

                // This local variable hides the field of the same name. The field is updated only
                // when a reply-to is present, and later fragments without one reuse the last
                // queue.
                Queue ackQueue = (Queue) fragMsg.getJMSReplyTo();

                if (ackQueue != null)
                {
                    // Fragments with a reply-to also bring the sender's fragment size, window size
                    // and consumer id, and each one registers this thread again.
                    applySenderProperties(fragMsg);
                    this.ackQueue = ackQueue;
                    sendack = true;
                }

                long nextFragment = state.getNextFragment();

                // Without the property the index is -1, which is compared like any other index.
                long fragment = -1;
                String sFragment = fragMsg.getStringProperty("JMSX_LM_NEXT_FRAGMENT");
                if (sFragment != null)
                    fragment = Long.parseLong(sFragment);

                // An out-of-sequence fragment is dropped without writing. The sender gets the
                // index still expected, flagged JMSX_LM_FRAGMENT_LOST, and the loop waits for the
                // next message.
                if (fragment != nextFragment)
                {// just now lost one
                    Message ackMsg = session.createMessage();
                    ackMsg.setStringProperty("JMSX_LM_NEXT_FRAGMENT", String.valueOf(state.getNextFragment()));
                    ackMsg.setBooleanProperty("JMSX_LM_FRAGMENT_LOST", true);
                    ackSender.send(this.ackQueue, ackMsg);
                    continue;
                }

                if (fragMsg.propertyExists("JMSX_LM_END_OF_TRANSFER"))
                {
                    hasMoreFragments = false;
                    sendack = true;
                }

                // Written at the state's next index, which is then advanced and stored, so a later
                // resume asks for the fragment after the last one written. A failed store is only
                // traced.
                fileWriter.writeFragment((BytesMessage) fragMsg, state.getNextFragment());
                state.setNextFragment(state.getNextFragment() + 1);

                try
                {
                    state.store();
                } catch (IOException ex)
                {
                    if (TRACE.LMS > 1)
                        ex.printStackTrace();
                }

                // windowSize must be nonzero or this throws ArithmeticException. With a window of
                // 4, acks go out after fragments 4, 8, 12, where the sender waits, also when a
                // resume started elsewhere, plus any fragment that carries a reply-to or ends the
                // transfer.
                if ((state.getNextFragment() - 1) % windowSize == 0)
                    sendack = true;

                if (sendack)
                {
                    // Counts acks sent, and decides below when a progress status is due.
                    ackCount++;

                    Message ackMsg = session.createMessage();

                    ackMsg.setStringProperty("JMSX_LM_NEXT_FRAGMENT", String.valueOf(state.getNextFragment()));
                    // The end flag is echoed so the sender can tell the final ack apart.
                    if (fragMsg.propertyExists("JMSX_LM_END_OF_TRANSFER"))
                        ackMsg.setStringProperty("JMSX_LM_END_OF_TRANSFER", String.valueOf(true));
                    try
                    {
                        ackSender.send(this.ackQueue, ackMsg);
                    } catch (JMSException ex)
                    {
                        if (TRACE.LMS > 1)
                            System.out.println("Exception in sending the ack message*****");
                        // Rethrown to the outer catch, which wraps it as
                        // LM_UNABLE_TO_SEND_FRAGMENT_ACK.
                        ex.printStackTrace();
                        throw ex;
                    }

                    // A status is raised on every frequency-th ack. A frequency of zero makes this
                    // throw ArithmeticException.
                    if ((ackCount % recoverable.getStatusUpdateFrequency() == 0))
                    {
                        if (stopped)
                            throw new UnsuccessfulOperationException(LMReceiverThread.class, "LM_TRANSFER_CANCELLED");
                        int status = LMTransferStatus.LM_TRANSFER_IN_PROGRESS;
                        // When the ack is for the final fragment, the status reports DONE, and
                        // finishTransfer then does not repeat it.
                        if (!hasMoreFragments)
                            status = LMTransferStatus.LM_TRANSFER_DONE;
                        LMTransferStatus transferStatus = createStatus((byte) status);
                        recoverable.raiseLMStatus(transferStatus, null);
                    }
                }

            } catch (JMSException ex)
            {
                if (TRACE.LMS > 1)
                    ex.printStackTrace();
                // Every JMS error in handling a fragment is reported as an ack failure, including
                // setting properties or sending a lost-fragment notice. The details carry the
                // current ackCount.
                throw new UnsuccessfulOperationException(LMReceiverThread.class,
                        "LM_UNABLE_TO_SEND_FRAGMENT_ACK",
                        "_Ack_to_be_sent_:_",
                        new Byte(ackCount),
                        ex);
            }

        }
    }

    /**
     * Builds a status from the stored state. With a fragment size of 1000, a message size of 2500
     * and next fragment 4, the product 3 * 1000 = 3000 is capped at 2500, and the last fragment id
     * is 3.
     */
    private LMTransferStatus createStatus(byte type)
    {
        LMTransferStatus status = new LMTransferStatus(state.getMessageSize(), type);
        long transferred = (state.getNextFragment() - 1) * state.getFragmentSize();

        if (transferred > state.getMessageSize())
        {
            transferred = state.getMessageSize();
        }
        status.setBytesTransferred(transferred);
        status.setLastFragmentID(state.getNextFragment() - 1);
        status.setLargeMessage(recoverable);
        status.setConsumerID(consumerID);
        return status;
    }

    /**
     * A different fragment size is given only to the writer. The state keeps its own value, which
     * createStatus still uses.
     */
    private void applySenderProperties(Message msg) throws JMSException
    {
        int fragmentSize = state.getFragmentSize();
        String sFragmentSize = msg.getStringProperty("JMSX_FRAGMENT_SIZE");
        if (sFragmentSize != null)
            fragmentSize = Integer.parseInt(sFragmentSize);
        if (fragmentSize != state.getFragmentSize())
            fileWriter.setFragmentSize(fragmentSize);

        String sWinSize = msg.getStringProperty("JMSX_WINDOW_SIZE");
        if (sWinSize != null)
            windowSize = Integer.parseInt(sWinSize);

        // The consumer id is also stored in the state, which is where a later resume reads it.
        consumerID = msg.getIntProperty("JMSX_LM_CONSUMER_ID");
        state.setConsumerID(consumerID);
        recoverable.registerLMThread(this);
    }

    /**
     * Takes back the active count added in the constructor and closes the file. Only a completed
     * transfer closes the state and may raise DONE.
     */
    private void finishTransfer(boolean completed)
    {
        session.getOwnerConnection().decrementActiveTransferCount();
        closeFileWriter();
        if (completed)
        {
            state.closeTransfer();
            // A transfer stopped right at completion raises no final status.
            if (stopped)
                return;
            // With a frequency of 5, an ackCount of 10 already raised DONE in the loop, while an
            // ackCount of 11 raises it here.
            if (!(ackCount % recoverable.getStatusUpdateFrequency() == 0))
            {
                // If the last transferStatus was sent just after sending the Ack, then that will contain completed status.
                // So no need to send this extra transfer status again.
                LMTransferStatus transferStatus = createStatus(LMTransferStatus.LM_TRANSFER_DONE);
                recoverable.raiseLMStatus(transferStatus, null);
            }
        }

    }

    /**
     * Close failures are only traced, so cleanup paths go on.
     */
    private void closeFileWriter()
    {
        try
        {
            fileWriter.close();
        } catch (IOException ex)
        {
            if (TRACE.LMS > 1)
                ex.printStackTrace();
        }
    }
}
