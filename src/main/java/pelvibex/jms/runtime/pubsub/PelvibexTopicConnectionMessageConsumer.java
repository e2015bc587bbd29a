/*
 * Receives messages for a connection consumer and groups them into batches, each backed by a
 * server session from the consumer's pool. Each message is queued as a job on the batch's session
 * and counted. A batch is started once it holds m_nMaxMessages messages or the consumer session's
 * job queue buffer is empty. The next message then opens a new batch. Any failure is reported
 * through the owner connection rather than thrown.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.XASession;

class PelvibexTopicConnectionMessageConsumer implements MessageListener,ISubscriber,RtlErrorCodes{
    private PelvibexTopicConnectionConsumer consumer;
    private PelvibexServerSession serverSession;

    PelvibexTopicConnectionMessageConsumer(PelvibexTopicConnectionConsumer connectionConsumer) {
        consumer = connectionConsumer;
    }


    public void onMessage(Message message) {
        try {
            // A server session is taken from the pool only when no batch is open. It stays in the
            // field across calls until the batch is started.
            if(serverSession==null){
                serverSession = new PelvibexServerSession(consumer.m_sessionPool.getServerSession());
            }

            Session session_temp = serverSession.getSession();
            if(session_temp instanceof XASession)
            {
                // An XA session is unwrapped to reach the PelvibexSession that queues the job.
                session_temp=((XASession)session_temp).getSession();
            }

            PelvibexSession session=(PelvibexSession)session_temp;

            session.checkTopicSessionForConnectionConsumer();
            session.addConnectionConsumerJob(this,message,new PelvibexTopicConnectionConsumerJob((PelvibexMessage)message,session),false);
            serverSession.onMessageAdd();
            try{
                // If the message is not a PelvibexMessage, the cast fails and _receive is called
                // again with null.
                consumer.m_subscriber._receive(100L,(PelvibexMessage)message);
            }
            catch(ClassCastException ex){
                consumer.m_subscriber._receive(100L,null);
            }

            // Example: with m_nMaxMessages 10, the tenth message starts the batch. Clearing
            // serverSession makes the eleventh take a fresh server session from the pool.
            if((serverSession.getNoOfMsgs()==consumer.m_nMaxMessages)||
                (consumer.m_session.jobQueue.getTotalBufferSize()==0)){
               serverSession.start();
               serverSession = null;
            }

        } catch (Throwable e) {
			if (TRACE.Subscriber > 1) e.printStackTrace();
            String className=e.getClass().getName();
            PelvibexException jmse = new PelvibexException ("Error_occured_dispatching_messages_to_Connection_Consumer",className);
            ((PelvibexTopicConnection) consumer.m_session.getOwnerConnection())
                         .printExceptionMessage(jmse);
        }
    }

    /**
     * Delivery is refused when the consumer has no listener or when the caller runs on a
     * SessionThread.
     */
    public boolean canDeliver(){
        MessageListener ml=consumer.getMessageListener();
        if(ml==null)
            return false;
        Thread currentThread=Thread.currentThread();
        if(currentThread instanceof SessionThread)
            return false;
        return true;
    }

    class PelvibexServerSession implements ServerSession{
        private ServerSession delegate;
        /**
         * Counts the messages added to this batch. Only onMessageAdd changes it.
         */
        int messageCount=0;

        PelvibexServerSession(ServerSession delegate){
            this.delegate=delegate;
        }
        public Session getSession() throws JMSException {return delegate.getSession();       }
        public void start() throws JMSException {        delegate.start();       }
        public int getNoOfMsgs(){return messageCount;}
        public void onMessageAdd(){messageCount++;}
    }


}
