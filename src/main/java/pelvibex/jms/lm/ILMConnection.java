/*
 * Declares a queue connection extended for large message transfers: it holds a resume directory,
 * lists unfinished sends and receives, creates large message IDs and keeps a count of active
 * transfers.
 */
package pelvibex.jms.lm;

import java.util.Enumeration;

import javax.jms.QueueConnection;

/**
 *
 * The interface ILMConnection
 */

 public interface ILMConnection extends QueueConnection{


    public void setResumeDirectory(String directory);

    public String getResumeDirectory();

    public Enumeration getUnfinishedMessagesToSend();

    public Enumeration getUnfinishedMessagesToReceive();

    public boolean hasTransfersInExecution();

    public String createLargeMessageID();

    public void setWaitingForRequests(boolean flag);

    public boolean isCSPEnabled();

    public void incrementActiveTransferCount();

    public void decrementActiveTransferCount();


}//end of interface
