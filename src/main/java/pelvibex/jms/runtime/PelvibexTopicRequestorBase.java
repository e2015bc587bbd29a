package pelvibex.jms.runtime;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Class that defines the behaviour of the instance of the
 * TopicRequestor which is instantiated when the KRPC sends
 * a message via the Topic-based communication means of the
 * supplied implementation. Typical usage would be to create
 * and use a TopicRequestor in the following fashion:
 * <p></p>
 * TopicRequestor transporter = new TopicRequestor(session, topic);
 * ObjectMessage request = session.createObjectMessage();
 * request.setObject(invocationObject);
 *
 * ObjectMessage response = (ObjectMessage)transporter.request(request);
 * InvocationPacket result = (InvocationPacket)response.getObject();
 * <p></p>
 *
 * @see pelvibex.jms.runtime.krpc.TopicKRPCObject
 */
public abstract class PelvibexTopicRequestorBase {
    /**
     * Implements the sending of the request to the Pelvibex Method Broker server
     *
     * @param msg The message that represents this request
     * @param timeout Timeout interval in milliseconds
     * @return If the call returns within the specified timeout interval,
     * the return message; otherwise null.
     * @exception JMSException If some failure prevents normal execution of this method.
     */
    public abstract Message request(Message msg,long timeout) throws JMSException;
}
