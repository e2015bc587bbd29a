package pelvibex.jms.runtime.ptp.xa;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.QueueConnectionFactoryMetaData;
import pelvibex.jms.md.XAQueueConnectionFactoryMetaData;
import pelvibex.jms.runtime.IPelvibexXAQueueConnection;
import pelvibex.jms.runtime.IPelvibexXAQueueConnectionFactory;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnectionFactory;
import pelvibex.jms.services.ptp.xa.IXAQueueConnection;
import pelvibex.jms.services.ptp.xa.IXAQueueConnectionFactory;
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
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.naming.Reference;

/**
 *
 * <p/>
 * An instance of PelvibexXAQueueConnectionFactory
 * is a proxy for the remote object which creates
 * the XAQueueConnection.
 *
 */

public class PelvibexXAQueueConnectionFactory
        extends PelvibexQueueConnectionFactory
        implements XAQueueConnectionFactory,
        IPelvibexXAQueueConnectionFactory,
        Serializable, Externalizable
    {
    // Pelvibex provider's proxy for queue connection factory.
    private IXAQueueConnectionFactory factoryProxy = null;

    /**
     * Constructor
     */
    public PelvibexXAQueueConnectionFactory(
            IXAQueueConnectionFactory pFactory,
            QueueConnectionFactoryMetaData md
    ) throws PelvibexException
        {
        // The same proxy is kept here under its XA type for the XA-only calls below.
        super(pFactory, md);
        factoryProxy = pFactory;
        }

    /**
     * The proxy is built from the parameters held in the given metadata.
     */
    public PelvibexXAQueueConnectionFactory(XAQueueConnectionFactoryMetaData md) throws PelvibexException
        {
        this(new PelvibexXAQueueConnectionFactoryProxy(md, md.getFactoryMetadataParams()), md);
        }

    /**
     * Constructor for a PelvibexXAQueueConnectionFactory
     */

    public PelvibexXAQueueConnectionFactory() throws PelvibexException
        {
        super();
        // Relies on super() having already set factoryMetaData; this line must stay after it.
        factoryProxy = new PelvibexXAQueueConnectionFactoryProxy(
                (QueueConnectionFactoryMetaData)factoryMetaData,
                new Hashtable());
        }

    /**
     * Get the factory jndi reference
     */
    public Reference getReference()
        {
        // The object factory accepts references only if this class name ends with
        // PelvibexXAQueueConnectionFactory.
        Reference ref = new Reference("pelvibex.jms.runtime.ptp.xa.PelvibexXAQueueConnectionFactory",

              "pelvibex.jms.runtime.ptp.xa.PelvibexXAPTPObjectFactory", null);
        fillUpReference(ref);
        return ref;
        }

    /**
     * Set the factory metadata
     */
    public void setConnectionFactoryMetaData(QueueConnectionFactoryMetaData factoryMetaData)
        {
        // Updates both the inherited metadata and the proxy's copy so they agree. Assumes the
        // proxy is a PelvibexXAQueueConnectionFactoryProxy; any other type throws
        // ClassCastException.
        super.factoryMetaData = factoryMetaData;
        ((PelvibexXAQueueConnectionFactoryProxy)factoryProxy).setMetaData(factoryMetaData);
        }

    /**
     * Creates a XA queue connection with default user identity.
     *
     * @return a newly created queue connection.
     */
    public XAQueueConnection createXAQueueConnection() throws javax.jms.JMSException {
        return createXAQueueConnection(null, null);
    }

    /**
     * Create an XA queue connection with user name, password.
     *
     * @param userName Pass the userName message to XAQueueConnection
     * @param password      Pass the password message to XAQueueConnection
     * @return Newly created XA queue connection
     */

    public XAQueueConnection createXAQueueConnection(
            String userName,
            String password)
            throws ConnectionFailedException, JMSSecurityException, JMSException {
        XAQueueConnection queueConnection = null;
        IXAQueueConnection proxyXAQueueConnection = null;
        try {
            // The converted user name goes to the proxy, while the connection below keeps the raw
            // one.
            proxyXAQueueConnection = createXAConnectionProxy(Converter.toPelvibexJMSString(userName), password);
        } catch (PelvibexException e) {
            Exception ex = e.getLinkedException();
            // Only an access-denied code on the linked exception becomes a JMSSecurityException;
            // every other failure is rethrown unchanged.
            if (ex instanceof PelvibexException
                    && "ACCESS_DENIED_ERROR".equalsIgnoreCase(((PelvibexException) ex).getErrorCode()))
                throw new JMSSecurityException(FMQI18Nutil.getL10NMsg(PelvibexXAQueueConnectionFactory.class, "Could_not_authenticate_user_", userName), "ACCESS_DENIED_ERROR");
            else
                throw e;
        }
        PelvibexXAQueueConnectionProxy fxaQueueConnection = (PelvibexXAQueueConnectionProxy) proxyXAQueueConnection;
        queueConnection = new PelvibexXAQueueConnection(this, fxaQueueConnection, userName, password);
        String clientId = null;
        clientId = getConnectionFactoryMetaData().getConnectionClientID();
        try {
            // The client ID is applied only when non-null and non-empty. A PelvibexException
            // propagates as is, and any other JMSException is wrapped as
            // ConnectionFailedException.
            if (clientId != null && !clientId.equals(""))
                queueConnection.setClientID(clientId);
        } catch (PelvibexException f) {
            if (TRACE.XAConnection > 1)
                f.printStackTrace();
            closeQuietly(queueConnection);
            throw f;
        } catch (JMSException e) {
            if (TRACE.XAConnection > 1)
                e.printStackTrace();
            closeQuietly(queueConnection);
            throw new ConnectionFailedException(PelvibexXAQueueConnectionFactory.class, "Failed_to_create_XAConnection", e);
        }
        return queueConnection;
    }

    public IXAQueueConnection createXAConnectionProxy(String userName, String password)
            throws PelvibexException
        {
        // LPC factories also pass their metadata to the proxy.
        if(!factoryMetaData.isForLPC())
        {
        // If either credential is null, both are replaced with "anonymous", so a lone user name or
        // password is dropped.
        if(userName != null && password != null)
            return factoryProxy.createXAQueueConnection(userName, password);
        else
            return factoryProxy.createXAQueueConnection("anonymous","anonymous");
        }
        else
        {
        if(userName != null && password != null)
            return factoryProxy.createXAQueueConnection(userName, password, factoryMetaData, -1);
        else
            return factoryProxy.createXAQueueConnection("anonymous","anonymous",factoryMetaData, -1);

        }
        }

    public XAConnection createXAConnection()
            throws javax.jms.JMSException
        {
        return createXAQueueConnection();
        }

    public XAConnection createXAConnection(
            String userName,
            String password)
            throws javax.jms.JMSException
        {
        return createXAQueueConnection(userName, password);
        }

    /**
     * Create IPelvibexXAQueueConnection (a high performance XAQueueConnection for internal use).
     *
     * @param userName Username.
     * @param password Password.
     * @return XAQueueConnection
     */

    public IPelvibexXAQueueConnection _createXAQueueConnection(
            String userName,
            String password)
            throws ConnectionFailedException, PelvibexException
        {
        // Internal variant: same steps as createXAQueueConnection but without the access-denied
        // translation. Tracing is gated on TRACE.Connection here.
        PelvibexXAQueueConnection queueConnection = null;

        IXAQueueConnection proxyXAQueueConnection =
                _createXAConnectionProxy(Converter.toPelvibexJMSString(userName), password);

        PelvibexXAQueueConnectionProxy fxaQueueConnection =
                (PelvibexXAQueueConnectionProxy)proxyXAQueueConnection;

        queueConnection =
                new PelvibexXAQueueConnection(
                        this,
                        fxaQueueConnection,
                        userName,
                        password);

        String clientId = null;
        clientId = factoryMetaData.getConnectionClientID();
        try
        {
            if(clientId != null && !clientId.equals(""))
                queueConnection.setClientID(clientId);
        }
        catch(PelvibexException f)
        {
            if(TRACE.Connection > 1)
                f.printStackTrace();
            closeQuietly(queueConnection);
            throw f;
        }
        catch(JMSException e)
        {
            if(TRACE.Connection > 1)
                e.printStackTrace();
            closeQuietly(queueConnection);
            throw new ConnectionFailedException(PelvibexXAQueueConnectionFactory.class, "Failed_to_create_Connection", e);
        }
        return queueConnection;
        }


    /**
     * Creates internal XA Connection proxy
     */
    public IXAQueueConnection _createXAConnectionProxy(String userName, String password) throws PelvibexException
        {
        // Always uses the internal proxy path whatever isForLPC says. Either null credential again
        // turns both into "anonymous".
        if(userName != null && password != null)
            return ((PelvibexXAQueueConnectionFactoryProxy)factoryProxy)._createXAConnection(userName, password);
        else
            return ((PelvibexXAQueueConnectionFactoryProxy)factoryProxy)._createXAConnection("anonymous","anonymous");
        }

    /**
     * Only superclass state is written; the proxy field is not serialized.
     */
    public void writeExternal(ObjectOutput out) throws IOException
        {
        super.writeExternal(out);
        }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
        super.readExternal(in);
        }
    }
