package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.msg.def.PelvibexBytesMessage;
import pelvibex.jms.services.msg.def.PelvibexMapMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexObjectMessage;
import pelvibex.jms.services.msg.def.PelvibexStreamMessage;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;
import pelvibex.jms.services.msg.def.PelvibexXMLMessage;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * Creates the messages of one topic session. Each new message gets the large UTF support of the
 * server, the message encoding (the SYSTEM_ENCODING_FORMAT system property, else the server's
 * encoding) and the session's compression manager, if any. Both are read at creation time, since
 * the session sets its compression manager after building this factory.
 */
class PelvibexTopicMessageFactory implements RtlErrorCodes
{
    private PelvibexTopicSession m_session;

    PelvibexTopicMessageFactory(PelvibexTopicSession session)
    {
        m_session = session;
    }

    PelvibexBytesMessage createBytesMessage() throws PelvibexException
    {
        PelvibexBytesMessage msg = new PelvibexBytesMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    PelvibexMapMessage createMapMessage() throws PelvibexException
    {
        PelvibexMapMessage msg = new PelvibexMapMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    PelvibexMessage createMessage() throws PelvibexException
    {
        PelvibexMessage msg = new PelvibexMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    PelvibexObjectMessage createObjectMessage() throws PelvibexException
    {
        PelvibexObjectMessage msg = new PelvibexObjectMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    /**
     * A failure to set the body is wrapped as UnsuccessfulOperationException with the cause.
     */
    ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        PelvibexObjectMessage msg = createObjectMessage();
        try
        {
            msg.setObject(object);
        }
        catch (JMSException e)
        {
            if (TRACE.Session > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(PelvibexTopicMessageFactory.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "Failed_to_set_the_object_of_ObjectMessage", e);
        }
        return msg;
    }

    PelvibexStreamMessage createStreamMessage() throws PelvibexException
    {
        PelvibexStreamMessage msg = new PelvibexStreamMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    PelvibexTextMessage createTextMessage() throws PelvibexException
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    /**
     * The text is taken from text.toString(), so both String and StringBuffer are accepted; a null
     * text leaves the body empty.
     */
    TextMessage createTextMessage(Object text) throws JMSException
    {
        PelvibexTextMessage msg = createTextMessage();
        try
        {
            msg.setText(text == null ? null : text.toString());
        }
        catch (JMSException e)
        {
            if (TRACE.Session > 1)
                e.printStackTrace();
            throw new UnsuccessfulOperationException(PelvibexTopicMessageFactory.class,
                    "MESSAGE_PROPERTY_SET_ERROR",
                    "Failed_to_set_the_text_of_TextMessage", e);
        }
        return msg;
    }

    PelvibexXMLMessage createXMLMessage() throws PelvibexException
    {
        PelvibexXMLMessage msg = new PelvibexXMLMessage(isLargeUTFSupported());
        prepare(msg);
        return msg;
    }

    private boolean isLargeUTFSupported()
    {
        return m_session.ownerConnection.getServerProperties().isLargeUTFSupported();
    }

    private void prepare(PelvibexMessage msg) throws PelvibexException
    {
        String encoding = System.getProperty("SYSTEM_ENCODING_FORMAT");
        if (encoding == null)
            encoding = m_session.ownerConnection.getServerProperties().getSystemEncoding();
        if (encoding != null)
            msg.setEncoding(encoding);

        String compressionManager = m_session.getCompressionManager();
        if (compressionManager != null)
            msg.setCompressionManager(compressionManager);
    }
}
