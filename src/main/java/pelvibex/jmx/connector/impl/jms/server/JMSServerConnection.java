package pelvibex.jmx.connector.impl.jms.server;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The server end of the JMX connector over JMS queues. It uses its own sessions on the given JMS
 * connection, which must be started for requests to arrive.
 * <p>
 * Every message carries the string property JMX_MESSAGE_TYPE and, when the connector server has
 * an id (JMX_CONNECTOR_SERVER_ID), that id in the string property JMX_CONNECTOR_SERVER_ID; a
 * server with an id takes only messages carrying it.
 * <ul>
 * <li>CONNECT, on the connect queue, with JMSReplyTo: answered with a new connection id.</li>
 * <li>CLOSE, on the connect queue, with JMX_CONNECTION_ID: removes that connection's notification
 * listeners; not answered.</li>
 * <li>REQUEST, on the request queue, with JMSReplyTo and JMX_CONNECTION_ID: an ObjectMessage whose
 * body is Object[] {String method, Class[] parameterTypes, Object[] arguments} naming a method of
 * MBeanServerConnection, which is called on the MBeanServer. Two further methods:
 * addNotificationListener(ObjectName, NotificationFilter) returns an Integer listener id, and
 * removeNotificationListener(Integer) removes that listener.</li>
 * <li>REPLY, to JMSReplyTo with JMSCorrelationID = the request's JMSMessageID: an ObjectMessage
 * whose body is the result, or the exception thrown when the boolean property JMX_EXCEPTION is
 * true.</li>
 * <li>NOTIFICATION, on the notification queue, with JMX_CONNECTION_ID and the int property
 * JMX_LISTENER_ID: an ObjectMessage whose body is the Notification.</li>
 * </ul>
 * The notification queue may be the request queue: the server reads only REQUEST messages from it.
 */
public class JMSServerConnection implements MessageListener
{
    private static final String MESSAGE_TYPE = "JMX_MESSAGE_TYPE";
    private static final String CONNECTION_ID = "JMX_CONNECTION_ID";
    private static final String LISTENER_ID = "JMX_LISTENER_ID";
    private static final String SERVER_ID = "JMX_CONNECTOR_SERVER_ID";
    private static final String EXCEPTION = "JMX_EXCEPTION";

    private Connection m_connection = null;
    private MBeanServer m_mbeanServer = null;
    private String m_serverId = null;
    /** Receives connects and requests and sends the replies, all on the session's delivery thread. */
    private Session m_session = null;
    private MessageProducer m_replyProducer = null;
    /** Notifications come from any thread, so they have a session of their own, used under its lock. */
    private Session m_notificationSession = null;
    private MessageProducer m_notificationProducer = null;
    /** Listener id to Object[] {ObjectName, NotificationListener, String connectionId}. */
    private final Hashtable m_listeners = new Hashtable();
    private int m_lastId = 0;

    public JMSServerConnection()
    {
    }

    public void setConnection(Connection connection)
    {
        m_connection = connection;
    }

    /** Starts serving the MBeanServer on the queues; serverId may be null. */
    public synchronized void open(MBeanServer mbeanServer, String connectQueue, String requestQueue,
            String notificationQueue, String serverId) throws JMSException
    {
        m_mbeanServer = mbeanServer;
        m_serverId = serverId;

        m_notificationSession = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_notificationProducer = m_notificationSession.createProducer(m_notificationSession.createQueue(notificationQueue));

        try
        {
            m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            m_replyProducer = m_session.createProducer(null);
            MessageConsumer connects = m_session.createConsumer(m_session.createQueue(connectQueue),
                    selector(MESSAGE_TYPE + " = 'CONNECT' OR " + MESSAGE_TYPE + " = 'CLOSE'"));
            MessageConsumer requests = m_session.createConsumer(m_session.createQueue(requestQueue),
                    selector(MESSAGE_TYPE + " = 'REQUEST'"));
            connects.setMessageListener(this);
            requests.setMessageListener(this);
        }
        catch (JMSException e)
        {
            if (m_session != null)
                m_session.close();
            m_notificationSession.close();
            throw e;
        }
    }

    /** Stops serving and removes all notification listeners; the JMS connection stays open. */
    public synchronized void close() throws JMSException
    {
        Enumeration ids = m_listeners.keys();
        while (ids.hasMoreElements())
            removeListener((Integer) ids.nextElement());
        m_session.close();
        synchronized (m_notificationSession)
        {
            m_notificationSession.close();
        }
    }

    public void onMessage(Message message)
    {
        try
        {
            String type = message.getStringProperty(MESSAGE_TYPE);
            if ("CONNECT".equals(type))
            {
                reply(message, newConnectionId(), false);
            }
            else if ("CLOSE".equals(type))
            {
                String connectionId = message.getStringProperty(CONNECTION_ID);
                Enumeration ids = m_listeners.keys();
                while (ids.hasMoreElements())
                {
                    Integer id = (Integer) ids.nextElement();
                    Object[] entry = (Object[]) m_listeners.get(id);
                    if (entry != null && entry[2].equals(connectionId))
                        removeListener(id);
                }
            }
            else
            {
                Object result;
                boolean failed = false;
                try
                {
                    Object[] call = (Object[]) ((ObjectMessage) message).getObject();
                    result = invoke(message.getStringProperty(CONNECTION_ID), (String) call[0], (Class[]) call[1], (Object[]) call[2]);
                }
                catch (InvocationTargetException e)
                {
                    result = e.getTargetException();
                    failed = true;
                }
                catch (Exception e)
                {
                    result = e;
                    failed = true;
                }
                reply(message, result, failed);
            }
        }
        catch (JMSException e)
        {
            // No answer can be sent; the client's wait for the reply times out.
        }
    }

    private Object invoke(String connectionId, String method, Class[] types, Object[] args) throws Exception
    {
        if (method.equals("addNotificationListener") && types.length == 2)
            return addListener(connectionId, (ObjectName) args[0], (NotificationFilter) args[1]);
        if (method.equals("removeNotificationListener") && types.length == 1 && types[0] == Integer.class)
        {
            removeListener((Integer) args[0]);
            return null;
        }
        return MBeanServerConnection.class.getMethod(method, types).invoke(m_mbeanServer, args);
    }

    private Integer addListener(final String connectionId, ObjectName name, NotificationFilter filter) throws Exception
    {
        final Integer id = new Integer(nextId());
        NotificationListener listener = new NotificationListener()
        {
            public void handleNotification(Notification notification, Object handback)
            {
                sendNotification(connectionId, id, notification);
            }
        };
        m_mbeanServer.addNotificationListener(name, listener, filter, null);
        m_listeners.put(id, new Object[] {name, listener, String.valueOf(connectionId)});
        return id;
    }

    private void removeListener(Integer id)
    {
        Object[] entry = (Object[]) m_listeners.remove(id);
        if (entry == null)
            return;
        try
        {
            m_mbeanServer.removeNotificationListener((ObjectName) entry[0], (NotificationListener) entry[1]);
        }
        catch (Exception e)
        {
            // The MBean is gone, and its listeners with it.
        }
    }

    private void sendNotification(String connectionId, Integer listenerId, Notification notification)
    {
        synchronized (m_notificationSession)
        {
            try
            {
                ObjectMessage message = m_notificationSession.createObjectMessage(notification);
                message.setStringProperty(MESSAGE_TYPE, "NOTIFICATION");
                message.setStringProperty(CONNECTION_ID, connectionId);
                message.setIntProperty(LISTENER_ID, listenerId.intValue());
                if (m_serverId != null)
                    message.setStringProperty(SERVER_ID, m_serverId);
                m_notificationProducer.send(message);
            }
            catch (JMSException e)
            {
                // The notification is lost; there is nobody to report it to.
            }
        }
    }

    private void reply(Message request, Object body, boolean failed) throws JMSException
    {
        Destination replyTo = request.getJMSReplyTo();
        if (replyTo == null)
            return;
        ObjectMessage reply = m_session.createObjectMessage();
        try
        {
            reply.setObject((Serializable) body);
        }
        catch (Exception e)
        {
            reply.setObject(new NotSerializableException(body.getClass().getName()));
            failed = true;
        }
        reply.setStringProperty(MESSAGE_TYPE, "REPLY");
        reply.setBooleanProperty(EXCEPTION, failed);
        reply.setJMSCorrelationID(request.getJMSMessageID());
        if (m_serverId != null)
            reply.setStringProperty(SERVER_ID, m_serverId);
        m_replyProducer.send(replyTo, reply);
    }

    private String newConnectionId()
    {
        return (m_serverId == null ? "" : m_serverId + "-") + System.currentTimeMillis() + "-" + nextId();
    }

    private int nextId()
    {
        synchronized (m_listeners)
        {
            return ++m_lastId;
        }
    }

    /** The selector limited to this server's messages when it has an id. */
    private String selector(String typeSelector)
    {
        if (m_serverId == null)
            return typeSelector;
        return "(" + typeSelector + ") AND " + SERVER_ID + " = '" + m_serverId.replace("'", "''") + "'";
    }
}
