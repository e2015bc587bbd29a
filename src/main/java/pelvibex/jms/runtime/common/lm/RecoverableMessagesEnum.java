package pelvibex.jms.runtime.common.lm;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILMSession;
import pelvibex.jms.lm.LMState;
import pelvibex.jms.lm.LMTransferStatus;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.QueueSession;

/**
 * Enumerates the resumable large messages whose state files are listed in pendingMessages, loading
 * each lazily. hasMoreElements loads one entry ahead and caches it in nextMessage for nextElement.
 */
public class RecoverableMessagesEnum implements Enumeration
{
    private Vector pendingMessages;
    private int index;
    private ILMSession session;
    private ILMRecoverable nextMessage;
    private boolean largeUTFSupported=false;

    public RecoverableMessagesEnum(Vector pendingMessages, QueueSession session)
    {
        this.pendingMessages = pendingMessages;
        index = 0;
        this.session = (ILMSession) session;
    }

    /**
     * Must be set before enumeration starts; it applies to each PelvibexMessage created afterwards.
     */
    public void setLargeUTFSupported(boolean largeUtf)
    {
        largeUTFSupported=largeUtf;
    }

    public boolean hasMoreElements()
    {
        if(pendingMessages == null || pendingMessages.size() == 0)
            return false;

        if(nextMessage != null)
            return true;
        else
        {
            try {
                nextMessage = loadNextMessage();
                if(nextMessage == null)
                    return false;
                else
                    return true;
            }
            catch(Exception ex){
            	// A load failure is reported as the end of the enumeration rather than thrown.
            	if(TRACE.LMS > 3)
                ex.printStackTrace();
                return false;
            }
        }
    }

    public Object nextElement()
    {
        if(pendingMessages == null || pendingMessages.size() == 0)
          throw new 
          NoSuchElementException(
          FMQI18Nutil.getL10NMsg(RecoverableMessagesEnum.class,
          "No_more_pending_messages_to_resume") );
        Object nextMsg;
        if(nextMessage != null)
        {
            nextMsg = nextMessage;
            nextMessage = null;
            return nextMsg;
        }
        else
        {
            try {
                nextMsg = loadNextMessage();
                if(nextMsg != null)
                   return nextMsg;
            }
            catch(Exception ex){
                // Here a load failure surfaces as NoSuchElementException carrying the cause's
                // message.
                if(TRACE.LMS > 1)
                ex.printStackTrace();
                String msg = ex.getMessage();
                throw new NoSuchElementException(msg);
            }
            throw new 
            NoSuchElementException(
            FMQI18Nutil.getL10NMsg(RecoverableMessagesEnum.class,
            "No_more_pending_messages_to_resume"));
        }
    }
    private ILMRecoverable loadNextMessage() throws Exception
    {
        String messageFile;
        ILMRecoverable message;
        LMState msgState;
        if(index >= pendingMessages.size())
           return null;
        // index advances before loading, so a file that fails or is closed is not tried again.
        messageFile = (String) pendingMessages.get((index++));
        boolean LargeUTFSupport = isLargeUTFSupported();
        message = new PelvibexMessage(LargeUTFSupport);
        message.setResumeFile(messageFile);
        msgState = message.getLMState();
        msgState.load();

        int status = msgState.getMessageStatus(); 
        // A state with status DONE is closed and skipped. A null return makes hasMoreElements report
        // false even if later entries remain.
        if(status == LMTransferStatus.LM_TRANSFER_DONE)
        {
            msgState.closeTransfer();
            return null;
        }
        //A producer file with no remaining consumers is closed
        else if(messageFile.indexOf("JMSX_LM_producer_") != -1
            && msgState.getConsumerCount() <= 0)
        {
            msgState.closeTransfer();
            return null;
        }
        // The session and stored delivery mode are set only on messages that will be returned.
        message.setLMSession(session);
        ((Message)message).setJMSDeliveryMode(msgState.getDeliveryMode());
        return message;
     }

    private boolean isLargeUTFSupported()
    {
          return largeUTFSupported;
    }
}
