// Stands in for the MQ server's ("kernel's") form of a batch of topic messages read off the wire,
// which this project does not hold (the client's runtime.pubsub.MessageGroup is built over its own
// send jobs).
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.IMessageGroup;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.util.PelvibexQueueImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The messages of one publish batch or transaction, in order. Each message names its topic
 * (getTopicName) and, when known, the server publisher that sent it (getTopicPublisher), as the
 * in-VM client's messages do.
 */
class ExTopicMessageGroup implements IMessageGroup
{
    private final PelvibexQueueImpl m_messages = new PelvibexQueueImpl();

    public void add(ICommonMessage message)
    {
        m_messages.push(message);
    }

    public int getMessageCount()
    {
        return m_messages.getSize();
    }

    public ICommonMessage nextMessage()
    {
        return (ICommonMessage) m_messages.pop();
    }

    /**
     * int n, n x (int -1, bool false, UTF topic, message): the client's layout with every topic
     * named and no publisher.
     */
    public void toStream(DataOutput output, int version) throws IOException, PelvibexException
    {
        output.writeInt(m_messages.getSize());
        for (Enumeration e = m_messages.elements(); e.hasMoreElements();)
        {
            ICommonMessage message = (ICommonMessage) e.nextElement();
            output.writeInt(-1);
            output.writeBoolean(false);
            output.writeUTF(message.getTopicName());
            message.toStream(output, version);
        }
    }

    /**
     * Reads what toStream writes; a message on its publisher's topic keeps no topic name.
     */
    public void fromStream(DataInput input, int version) throws IOException, PelvibexException
    {
        int count = input.readInt();
        for (int i = 0; i < count; i++)
        {
            input.readInt();
            String topic = input.readBoolean() ? null : input.readUTF();
            ICommonMessage message = PelvibexMessageFactory.generatePelvibexMessage(input, version);
            message.setTopicName(topic);
            add(message);
        }
    }
}
