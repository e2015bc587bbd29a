package pelvibex.jms.runtime.pubsub.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.md.XATopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.IPelvibexXATopicConnection;
import pelvibex.jms.runtime.IPelvibexXATopicConnectionFactory;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory;
import pelvibex.jms.services.pubsub.xa.IXATopicConnection;
import pelvibex.jms.services.pubsub.xa.IXATopicConnectionFactory;
import pelvibex.jms.util.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Reference;

/**
 * <code>PelvibexXATopicConnectionFactory</code> provides the methods for creating Topic connections supporting
 * distributed transactions, i.e.is used to create <code>PelvibexXATopicConnection</code> objects.
 * @see pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnection
 * @see pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicSession
 */

public class PelvibexXATopicConnectionFactory extends PelvibexTopicConnectionFactory
        implements XATopicConnectionFactory,
        IPelvibexXATopicConnectionFactory,
        Serializable,
        Externalizable

{
    /* Instance of proxy object from which remote access to XATopicConnectionFactory
     * object is performed.This object is used to offload some operations to server
     * using methods provided in the proxy
     */
    IXATopicConnectionFactory m_connectionFactory = null;

    /**
     * create a new PelvibexXATopicConnectionFactory with metadata
     */

    public PelvibexXATopicConnectionFactory(IXATopicConnectionFactory topicConFact, TopicConnectionFactoryMetaData mData) throws PelvibexException
    {
        // The same proxy is kept here, typed as the XA factory interface, while the superclass
        // receives it for plain topic calls.
        super(topicConFact, mData);
        m_connectionFactory = topicConFact;
    }

    /**
     * The proxy is built from the parameters held in the given metadata.
     */
    public PelvibexXATopicConnectionFactory(XATopicConnectionFactoryMetaData mData) throws PelvibexException
    {
        this(new PelvibexXATopicConnectionFactoryProxy(mData, mData.getFactoryMetadataParams()), mData);
    }

    /**
     * This constructor creates the connection factory proxy from the current metadata.
     * This constructor should be used while de-serialization and to get reference.
     */
    public PelvibexXATopicConnectionFactory()
    {
        // Used for deserialization and reference creation. The proxy is built from factoryMetaData
        // as it stands when this constructor runs, with an empty environment.
        m_connectionFactory = new PelvibexXATopicConnectionFactoryProxy((TopicConnectionFactoryMetaData) factoryMetaData, new Hashtable());
    }


    /**
     * <code>getReference</code> This method initializes the reference object with the class name and
     * factory class name, and fills it using fillUpReference method of the super-class.
     */
    @Override
    public Reference getReference()
    {
        /* Create reference object and initialize with classname and factoryclass */
        Reference ref = new Reference("pelvibex.jms.runtime.pubsub.xa.PelvibexXATopicConnectionFactory",
                "pelvibex.jms.runtime.pubsub.xa.PelvibexXAPubSubObjectFactory", null);
        // The reference names the XA factory class, whose suffix is what
        // PelvibexXAPubSubObjectFactory.getObjectInstance checks for.
        fillUpReference(ref);
        return ref;
    }

    /**
     * The factory and its proxy get the new metadata together; updating only one would leave new
     * connections using the other's settings. The cast requires the proxy to be a
     * PelvibexXATopicConnectionFactoryProxy.
     */
    public void setConnectionFactoryMetaData(XATopicConnectionFactoryMetaData mData)
    {
        factoryMetaData = mData;
        ((PelvibexXATopicConnectionFactoryProxy) m_connectionFactory).setMetaData(mData);
    }

    //----------------------------------------------------------------------------------------------------------------
    //	XATopicConnectionFactory methods
    //----------------------------------------------------------------------------------------------------------------

    /**
     * This method creates a transactional topic connection. This connection supports distributed transactions.
     *
     * @return the XATopicConnection object
     * @throws JMSException Thrown if JMS fails to create the connection.
     */
    public XATopicConnection createXATopicConnection()
            throws javax.jms.JMSException
    {
        // Null credentials make createXAConnectionProxy connect as the anonymous user.
        return createXATopicConnection(null, null);
    }

    /**
     * This method creates a transactional topic connection. This connection supports distributed transactions.
     *
     * @param userName name of the user Name of the user
     * @param password password corresponding to the user
     * @return the XATopicConnection object
     * @throws ConnectionFailedException  Thrown if JMS fails to create an XA connection due to some internal error.
     * @throws JMSException               Thrown if JMS fails to create the connection.
     * @throws JMSSecurityException       Thrown if JMS method fails to authenticate the user using the passed
     *                                    credentials.
     * @see pelvibex.jms.runtime.pubsub.PelvibexTopicConnection
     */
    public XATopicConnection createXATopicConnection(String userName, String password)
            throws JMSSecurityException,
            ConnectionFailedException,
            javax.jms.JMSException
    {
        IXATopicConnection con;
        // The user name is passed through Converter.toPelvibexJMSString before it reaches the
        // proxy. The password is passed as given.
        try
        {
            /* Create connection using connection proxy */
            con = createXAConnectionProxy(Converter.toPelvibexJMSString(userName), password);
        } catch (PelvibexException fe)
        {
            // Only an access-denied error carried as the linked PelvibexException, matched
            // case-insensitively, becomes a JMSSecurityException. Any other PelvibexException is
            // rethrown unchanged.
            if (fe.getLinkedException() instanceof PelvibexException && "ACCESS_DENIED_ERROR".equalsIgnoreCase(((PelvibexException) fe.getLinkedException()).getErrorCode()))
                throw new JMSSecurityException(FMQI18Nutil.getL10NMsg(PelvibexXATopicConnectionFactory.class, "Could_not_authenticate_user_", userName), "ACCESS_DENIED_ERROR");
            else
                throw fe;
        }

        /* Create pelvibex connection using proxy connection */
        PelvibexXATopicConnection conn = new PelvibexXATopicConnection(this, (PelvibexXATopicConnectionProxy) con, userName, password);

        try
        {
            /* Set the client id configured in the metadata of the connection factory */
            String clientID = factoryMetaData.getConnectionClientID();
            // A null or empty client ID in the factory metadata leaves the connection without one.
            if (clientID != null)
                if (!clientID.equals(""))
                    conn.setClientID(clientID);

            return conn;
        } catch (PelvibexException fe)
        {
            // A PelvibexException passes through as is. Any other JMSException from setClientID is
            // wrapped in ConnectionFailedException.
            if (TRACE.Connection > 1)
                fe.printStackTrace();

            throw fe;
        } catch (javax.jms.JMSException jex)
        {
            if (TRACE.Connection > 1)
                jex.printStackTrace();

            throw new ConnectionFailedException(PelvibexXATopicConnectionFactory.class, "Failed_to_create_XAConnection", jex);
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    //	JMS 1.1 METHODS
    //----------------------------------------------------------------------------------------------------------------

    /**
     * This method creates an XAConnection with the default user identity. As
     * JMS 1.1 unified connection concept, this method will call <tt>createXATopicConnection</tt>.
     * @return Connection object complying to the interface XAConnection
     * @throws JMSException a general exception if the system JMS engine fails to create a XAConnection due to internal
     *                      error. (for compliance with JMS API definition).
     */
    public XAConnection createXAConnection() throws JMSException
    {
        // Delegates so that JMS 1.1 callers get the same anonymous default.
        return createXATopicConnection();

    }

    /**
     * This method creates a transactional topic connection. This connection supports distributed transactions.
     * @param userName name of the user
     * @param password password corresponding to the user
     * @return the XATopicConnection object
     * @throws JMSException a general exception if the system JMS engine fails to create a XAConnection due to internal
     *                      error. (for compliance with JMS API definition).
     */
    public XAConnection createXAConnection(String userName, String password) throws JMSException
    {
        return createXATopicConnection(userName, password);
    }

    /**
     * This method creates an XA topic connection through the connection factory proxy and sets the client ID
     * configured in the factory metadata.
     * @param userName name of the user Name of the user
     * @param password password corresponding to the user
     * @return the XATopicConnection object
     * @throws ConnectionFailedException Thrown if the client ID cannot be set on the created connection.
     * @throws PelvibexException          a general exception if the system engine fails to create
     *                                   the connection due to internal error
     * @see IPelvibexXATopicConnectionFactory
     */
    public IPelvibexXATopicConnection _createXATopicConnection(String userName, String password) throws ConnectionFailedException, PelvibexException
    {
        // Unlike createXATopicConnection, this path goes straight to the proxy's
        // _createXAConnection. It skips the LPC branch and the least-loaded lookup, and it does
        // not turn access-denied errors into JMSSecurityException.
        IXATopicConnection con = _createXAConnectionProxy(Converter.toPelvibexJMSString(userName), password);

        /* Create pelvibex connection using proxy connection */
        PelvibexXATopicConnection conn = new PelvibexXATopicConnection(this, (PelvibexXATopicConnectionProxy) con, userName, password);

        /* Set the client id configured in the metadata of the connection factory */
        String clientID = factoryMetaData.getConnectionClientID();

        try
        {
            if (clientID != null)
                if (!clientID.equals(""))
                    conn.setClientID(clientID);

            return conn;
        } catch (PelvibexException fe)
        {
            // Printed at trace level above 0 here, but only above 1 in createXATopicConnection.
            if (TRACE.Connection > 0)
                fe.printStackTrace();
            throw fe;
        } catch (javax.jms.JMSException jex)
        {
            if (TRACE.Connection > 1)
                jex.printStackTrace();
            throw new ConnectionFailedException(PelvibexXATopicConnectionFactory.class, "Failed_to_create_Connection", jex);
        }
    }

    /**
     * This method is used to get access to the remote proxy object
     * @param userName name of the user Name of the user
     * @param password password corresponding to the user
     * @throws PelvibexException a general exception if the system engine fails to create XATopicConnection due to
     *                          internal error
     */
    public IXATopicConnection _createXAConnectionProxy(String userName, String password) throws PelvibexException
    {
        // If either credential is null, both are replaced by "anonymous", so a user name with a
        // null password is never sent. Both branches cast the proxy to
        // PelvibexXATopicConnectionFactoryProxy.
        if (userName != null && password != null)
        {
            IXATopicConnectionFactory connectionFactory = m_connectionFactory;
            return ((PelvibexXATopicConnectionFactoryProxy) connectionFactory)._createXAConnection(userName, password);
        } else
        {
            IXATopicConnectionFactory connectionFactory = m_connectionFactory;
            return ((PelvibexXATopicConnectionFactoryProxy) connectionFactory)._createXAConnection("anonymous", "anonymous");
        }
    }

    /**
     * This method is used from client side by <code>PelvibexXATopicConnectionFactory</code> to get access to the remote
     * proxy object.
     * @param userName name of the user Name of the user
     * @param password password corresponding to the user
     * @throws PelvibexException a general exception if the system engine fails to create XATopicConnection due to
     *                          internal error
     */
    public IXATopicConnection createXAConnectionProxy(String userName, String password) throws PelvibexException
    {
        // LPC factories pass the factory metadata and a timeout of -1 to the proxy. All other
        // factories use the two-argument call.
        if (factoryMetaData.isForLPC())
        {
            if (userName != null && password != null)
                return m_connectionFactory.createXATopicConnection(userName, password, factoryMetaData, -1);
            else
                return m_connectionFactory.createXATopicConnection("anonymous", "anonymous", factoryMetaData, -1);

        }
        // Same anonymous substitution as in the LPC branch.
        if (userName != null && password != null)
            return m_connectionFactory.createXATopicConnection(userName, password);
        else
            return m_connectionFactory.createXATopicConnection("anonymous", "anonymous");
    }

    //Externalizable methods
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Nothing beyond the superclass's state is written or read.
        super.writeExternal(out);
    }


    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
    }
}
