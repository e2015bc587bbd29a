/*
 * Performs request/reply over a queue through a temporary reply queue, created together with a
 * sender to the target and a receiver on that reply queue. Each request stamps the reply queue on
 * the message, sends it and blocks on the receiver. Both request methods are synchronized, so
 * concurrent callers do not take each other's replies.
 */
package pelvibex.jms.runtime.ptp;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

public class PelvibexQueueRequestor 
{

    //Temporary reply queue
    private TemporaryQueue replyQueue;
    //Sender and receiver
    private QueueSender sender;
    private QueueReceiver receiver;

    public PelvibexQueueRequestor(QueueSession session, Queue dest) throws JMSException
    {
        this.replyQueue = session.createTemporaryQueue();
        this.sender = session.createSender(dest);
        this.receiver = session.createReceiver(replyQueue);
    }

    public synchronized Message request(Message msg) throws JMSException
    {
        msg.setJMSReplyTo(replyQueue);
        sender.send(msg);
        return receiver.receive();
    }

    public synchronized Message request(Message msg, long timeout) throws JMSException
    {
        msg.setJMSReplyTo(replyQueue);
        // Only the timed variant checks correlation, so it adds an ID if none is set.
        if (msg.getJMSCorrelationID() == null)
            msg.setJMSCorrelationID("jmsx_corID." + PelvibexQueueConnection.getGUID());

        sender.send(msg);
        long current = System.currentTimeMillis();
        Message serverMsg;
        do {
            serverMsg = receiver.receive(timeout);
            if (serverMsg == null)
                return null;
            String corID = serverMsg.getJMSCorrelationID();
            if (corID != null && corID.equals(msg.getJMSCorrelationID()))
                return serverMsg;
            long now = System.currentTimeMillis();
            if (timeout > 0) {
                // A non-matching reply is dropped and its wait deducted: timeout 1000 and a wrong
                // reply after 300 ms leaves 700.
                timeout -= (now - current);
                // a remaining timeout of 0 would make receive block forever
                if (timeout <= 0)
                    return null;
            }
            current = now;
        } while (timeout >= 0);
        return serverMsg;
    }

    public void close() throws JMSException
    {
        sender.close();
        receiver.close();
        // Deleted last, because JMS rejects deleting a temporary queue while a consumer on it is
        // still open.
        replyQueue.delete();
    }

}
