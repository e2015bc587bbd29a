// Part of the stand-in for the MQ server ("the kernel", not in this project): what an XA session of
// the server (queue or topic) offers to the XA resource it works under.
package pelvibex.jms.ex.xa;

import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;

/**
 * A server session whose work can go into a transaction branch: between start and end of its XA
 * resource the messages it is given to send and the messages its receivers consume are held in
 * the branch.
 */
public interface IExXASession
{
    /** Domain of a queue session (IXAResource.addMessage). */
    String PTP = "PTP";
    /** Domain of a topic session. */
    String PUBSUB = "PUBSUB";

    /**
     * @return PTP or PUBSUB
     */
    String getDomain();

    /**
     * @param branch the branch the session's work goes into from now on, or null: its work takes
     *               effect at once again
     */
    void setBranch(ExXABranch branch);

    /**
     * @return the work of sending the message to the destination (a queue or a topic of the
     *         session's domain) when the branch commits
     */
    IExXAWork createSendWork(String destinationName, ICommonMessage message);

    /**
     * @return the work of settling what the acknowledgement of the session's kind names (the
     *         entries of its connection consumers), or null when there is none for this session
     */
    IExXAWork createAcknowledgementWork(IQueueAcknowledgement queueAck, ITopicAcknowledgement topicAck);
}
