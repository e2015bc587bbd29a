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
        return (PelvibexBytesMessage) prepare(new PelvibexBytesMessage(isLargeUTFSupported()));
    }

    PelvibexMapMessage createMapMessage() throws PelvibexException
    {
        return (PelvibexMapMessage) prepare(new PelvibexMapMessage(isLargeUTFSupported()));
    }

    PelvibexMessage createMessage() throws PelvibexException
    {
        return prepare(new PelvibexMessage(isLargeUTFSupported()));
    }

    PelvibexObjectMessage createObjectMessage() throws PelvibexException
    {
        return (PelvibexObjectMessage) prepare(new PelvibexObjectMessage(isLargeUTFSupported()));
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
            throw bodyNotSet(e, "Failed_to_set_the_object_of_ObjectMessage");
        }
        return msg;
    }

    PelvibexStreamMessage createStreamMessage() throws PelvibexException
    {
        return (PelvibexStreamMessage) prepare(new PelvibexStreamMessage(isLargeUTFSupported()));
    }

    PelvibexTextMessage createTextMessage() throws PelvibexException
    {
        return (PelvibexTextMessage) prepare(new PelvibexTextMessage(isLargeUTFSupported()));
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
            throw bodyNotSet(e, "Failed_to_set_the_text_of_TextMessage");
        }
        return msg;
    }

    PelvibexXMLMessage createXMLMessage() throws PelvibexException
    {
        return (PelvibexXMLMessage) prepare(new PelvibexXMLMessage(isLargeUTFSupported()));
    }

    /**
     * The failure to set a message body, wrapped with its cause.
     */
    private static UnsuccessfulOperationException bodyNotSet(JMSException e, String messageKey)
    {
        if (TRACE.Session > 1)
            e.printStackTrace();
        return new UnsuccessfulOperationException(PelvibexTopicMessageFactory.class,
                "MESSAGE_PROPERTY_SET_ERROR", messageKey, e);
    }

    private boolean isLargeUTFSupported()
    {
        return m_session.ownerConnection.getServerProperties().isLargeUTFSupported();
    }

    /**
     * @return msg, with the encoding and the compression manager set
     */
    private PelvibexMessage prepare(PelvibexMessage msg) throws PelvibexException
    {
        String encoding = System.getProperty("SYSTEM_ENCODING_FORMAT");
        if (encoding == null)
            encoding = m_session.ownerConnection.getServerProperties().getSystemEncoding();
        if (encoding != null)
            msg.setEncoding(encoding);

        String compressionManager = m_session.getCompressionManager();
        if (compressionManager != null)
            msg.setCompressionManager(compressionManager);
        return msg;
    }
}
