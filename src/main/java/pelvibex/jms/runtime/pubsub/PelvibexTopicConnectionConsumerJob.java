/*
 * Wraps one received message as a job. When the job runs, it hands the message to the session's
 * current message listener. It also reports the message's size for resource measurement.
 */
package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.runtime.PelvibexSession;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IMeasureableResource;

import javax.jms.MessageListener;

class PelvibexTopicConnectionConsumerJob extends _PelvibexJob implements IMeasureableResource
{
    private PelvibexMessage m_msg;
    private PelvibexSession m_session=null;

    PelvibexTopicConnectionConsumerJob(PelvibexMessage msg,PelvibexSession session){
        m_msg = msg;
        m_session=session;
    }

    public int getSize() {
        if(m_msg==null)
            return 0;
        return m_msg.getSize();
    }

    /**
     * Returns the same value as getSize: the message size, or 0 when no message is held.
     */
    public int getBufferSize() {
        if(m_msg == null)
            return 0;
        return m_msg.getSize();
    }

    public void _execute(){
        try{
            if(m_msg != null)
            {
                // The listener is read when the job runs, not when it is queued. A null listener
                // means the message is dropped.
                MessageListener listener=m_session.getMessageListener();
                if(listener!=null)
                    listener.onMessage(m_msg);
            }
        } catch (Exception e){
            // do nothing
        }
    }
}
