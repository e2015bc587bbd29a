package pelvibex.jms.runtime.pubsub;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.md.TopicConnectionFactoryMetaData;
import pelvibex.jms.runtime.PelvibexConnectionFactory;
import pelvibex.jms.runtime.IPelvibexTopicConnection;
import pelvibex.jms.runtime.IPelvibexTopicConnectionFactory;
import pelvibex.jms.runtime.ShutdownHandler;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.pubsub.ITopicConnection;
import pelvibex.jms.services.pubsub.ITopicConnectionFactory;
import pelvibex.jms.util.Converter;
import pelvibex.jms.util.Util;
import pelvibex.jms.util.timer.JMSTimerHome;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.ResourceAllocationException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * This class encapsulates the connection factory for Pub/Sub
 */
public class PelvibexTopicConnectionFactory
        extends PelvibexConnectionFactory
        implements Externalizable,
                   IPelvibexTopicConnectionFactory,
                   TopicConnectionFactory,
                   Referenceable {

    /**
     * set once the shutdown hook has started running
     */
    static boolean shutdownHookInExecution = false;

    /**
     * Static, so it is shared by every factory in the class loader. Connections are added only
     * when the shutdown hook is enabled, and ShutdownThread closes whatever is left.
     */
    private static Vector openConnections = new Vector();

    /**
     * At most one shutdown thread exists. The first factory with the hook enabled creates it, and
     * later factories reuse it.
     */
    private static Thread shutdownThread = null;

    private ITopicConnectionFactory proxyFactory = null;

    static{
        // Registers the runtime error codes once, before any PelvibexException from this class is
        // built.
        PelvibexException.startup("pelvibex.jms.runtime.RtlErrorCodes");
    }

    /**
     * zero argument Default Constructor. Creates a TopicConnectionFactory with default properties.
     */
    public PelvibexTopicConnectionFactory(){
        this(new Hashtable());
    }

    /**
     * Creates a TopicConnection factory which uses the hastable provided for the Factory properties
     *
     * @param env environment used for the Factory properties
     */
    public PelvibexTopicConnectionFactory(Hashtable env) {
        // The metadata must exist before the proxy, because the proxy is built from it.
        factoryMetaData = new TopicConnectionFactoryMetaData();
        proxyFactory = new PelvibexTopicConnectionFactoryProxy(factoryMetaData, env);
        handleShutDownHook();
    }

    /**
     * Creates a TopicConnection factory wrapping the given factory proxy
     */
    public PelvibexTopicConnectionFactory(ITopicConnectionFactory factory) {
        proxyFactory = factory;
        handleShutDownHook();
    }

    public PelvibexTopicConnectionFactory(ITopicConnectionFactory factory, String name) throws PelvibexException {
        this(factory);
    }

    /**
     * Creates a TopicConnection factory wrapping the given factory proxy and MetaData
     */
    public PelvibexTopicConnectionFactory(ITopicConnectionFactory factory, TopicConnectionFactoryMetaData metadata) throws PelvibexException {
        proxyFactory = factory;
        factoryMetaData = metadata;
        // Local (LPC) factories never register the shutdown hook.
        if(!factoryMetaData.isForLPC()) {
            handleShutDownHook();
        }
    }

    /**
     * Creates a TopicConnection factory from the given MetaData
     */
    public PelvibexTopicConnectionFactory(TopicConnectionFactoryMetaData metadata) throws PelvibexException {
        factoryMetaData = metadata;
        proxyFactory = new PelvibexTopicConnectionFactoryProxy(metadata, metadata.getFactoryMetadataParams());
        handleShutDownHook();
    }

    /**
     * This method returns the ConnectionFactoryMetaData corresponding to the TopicConnectionFactory on which this method is called
     */
    public ConnectionFactoryMetaData getConnectionFactoryMetaData() {
        return factoryMetaData;
    }

    /**
     * As per this method the PelvibexTopicConnectionFactory is Referenceable so it returns a jndi Reference
     *
     * @return the jndi Reference of this object
     */
    public Reference getReference() {
        // JNDI lookups rebuild the factory through the named object factory. fillUpReference adds
        // the factory's properties to the Reference.
        Reference ref=new Reference(
                "pelvibex.jms.runtime.pubsub.PelvibexTopicConnectionFactory", //class of the referenced object
                "pelvibex.jms.runtime.pubsub.PelvibexPubSubObjectFactory",     //object factory class
                null);
        fillUpReference(ref);
        return ref;
    }

   /**
     * Sets MetaData of the TopicConnectionFactory to the MetaData passed as its param
     */
    public void setConnectionFactoryMetaData(TopicConnectionFactoryMetaData metadata) {
        // Keeps the factory's metadata and the proxy's metadata the same. The cast requires the
        // proxy to be a PelvibexTopicConnectionFactoryProxy.
        factoryMetaData = metadata;
        ((PelvibexTopicConnectionFactoryProxy)proxyFactory).setMetaData(metadata);
    }

    /**
     * Handles ShutDown hooks required for the Connection Factory
     */
    public void handleShutDownHook() {
        // The hook setting is read from the proxy's metadata, not from factoryMetaData. The cast
        // throws ClassCastException for any other ITopicConnectionFactory.
        setShutdownHook(((PelvibexTopicConnectionFactoryProxy)proxyFactory).getMetaData().getShutdownHookEnabled());
        // create the instance of shutdown thread, if shutdown hook is enabled.
        if(isShutdownHookEnabled() && (shutdownThread == null)) {
            shutdownThread = new ShutdownThread();
            ShutdownHandler handler = new ShutdownHandler();
            handler.initialize(shutdownThread);
        }
    }

    /**
     * Factory Method for creating anonymous TopicConnection.
     */
    public TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(null,null);
    }

    /**
     * Factory Method for creating TopicConnection with the given credentials
     */
    public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
        ITopicConnection proxy=null;

        // Access-denied errors become JMSSecurityException. Other PelvibexException or
        // ResourceAllocationException failures are tolerated only when the environment sets
        // AllowDurableConnections to "true" (any case). The connection then gets a null proxy.
        // Every other JMSException is rethrown.
        try {
            proxy= createConnectionProxy(Converter.toPelvibexJMSString(userName),password);
        } catch (JMSException e) {
            if((e instanceof PelvibexException
                    || e instanceof ResourceAllocationException)) {
                if (e instanceof PelvibexException &&
                    Util.errorCodeMatches("ACCESS_DENIED_ERROR",(PelvibexException)e)) {
                    throw new JMSSecurityException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnectionFactory.class, "Could_not_authenticate_user_", userName), "ACCESS_DENIED_ERROR");
                }

                String allowDurable=(String)getInitialContextEnvironment().get("AllowDurableConnections");
                if(allowDurable!=null && allowDurable.equalsIgnoreCase("true")) {
                    proxy=null;
                    //create the TopicConnection without a proxy
                }else{
                    //rethrow the exception
                    throw e;
                }

            } else {
                throw e;
            }
        }
        PelvibexTopicConnection conn= new PelvibexTopicConnection(this,proxy,userName,password);
        try {
            // The client ID from the metadata is applied only when it is non-empty. A
            // PelvibexException is rethrown unchanged, and any other JMSException is wrapped.
            String connectionClientID = factoryMetaData.getConnectionClientID();
            //only set the clientID if present
            if(connectionClientID != null && !connectionClientID.equals("")) {
                conn.setClientID(connectionClientID);
            }

        } catch(PelvibexException jmse) {
            // Stack traces print at trace level 1 for PelvibexException and at level 2 for other
            // JMS errors.
            if(TRACE.Connection>0)
                jmse.printStackTrace();
            closeQuietly(conn);
            throw jmse;
        }
        catch (JMSException jmse) {
            if(TRACE.Connection>1)
                jmse.printStackTrace();
            closeQuietly(conn);
            throw new UnsuccessfulOperationException(PelvibexTopicConnectionFactory.class, "Failed_to_create_Connection",jmse);

        }

        // Only tracked connections are closed by ShutdownThread. handleConnectionClose removes a
        // connection from the list.
        if(isShutdownHookEnabled()) {
            openConnections.addElement(conn);
        }

        return conn;
    }

    /**
     *Creates a PelvibexTopicConnection using the PelvibexTopicConnectionFactoryProxy
     * param userName user name of the connection
     * param password password of the connection
     * returns PelvibexTopicConnection reference
     */
    public IPelvibexTopicConnection _createTopicConnection(String userName, String password) throws JMSException {
        // Same error handling as createTopicConnection, except the security exception links the
        // cause. The result uses _createConnectionProxy and is never added to openConnections.
        ITopicConnection proxy=null;
        try {
            proxy= _createConnectionProxy(Converter.toPelvibexJMSString(userName),password);
        } catch (JMSException e) {
            if((e instanceof PelvibexException
                    || e instanceof ResourceAllocationException)) {
                if (e instanceof PelvibexException &&
                    Util.errorCodeMatches("ACCESS_DENIED_ERROR",(PelvibexException)e)) {
                    JMSSecurityException jmsSEx= new JMSSecurityException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnectionFactory.class, "Could_not_authenticat_user_", userName), "ACCESS_DENIED_ERROR");
                    jmsSEx.setLinkedException(e);
                    throw jmsSEx;
                }

                String allowDurable=(String)getInitialContextEnvironment().get("AllowDurableConnections");
                if(allowDurable!=null && allowDurable.equalsIgnoreCase("true")) {
                    proxy=null;
                    //create the TopicConnection without a proxy
                }else{
                    //rethrow the exception
                    throw e;
                }

            } else {
                throw e;
            }
        }
        PelvibexTopicConnection conn= new PelvibexTopicConnection(this,proxy,userName,password);
        String connectionClientID = factoryMetaData.getConnectionClientID();
        try {
            //only set the clientID if present
            if(connectionClientID != null && !connectionClientID.equals("")) {
                conn.setClientID(connectionClientID);
            }

        }   catch(PelvibexException jmse) {
            if(TRACE.Connection>0)
                jmse.printStackTrace();
            throw jmse;
        }
        catch (JMSException jmse) {
            if(TRACE.Connection>1)
                jmse.printStackTrace();
            throw new UnsuccessfulOperationException(PelvibexTopicConnectionFactory.class, "Failed_to_create_Connection",jmse);

        }
        return conn;
    }

        /**
     *Creates a PelvibexTopicConnection using the PelvibexTopicConnectionFactoryProxy
     * param userName user name of the connection
     * param password password of the connection
     * param unifiedId of the connection
     * returns PelvibexTopicConnection reference
     */
    public IPelvibexTopicConnection _createTopicConnection(String userName, String password,String unifiedConnectionId) throws JMSException {
        ITopicConnection proxy=null;
        try {
            proxy= _createConnectionProxy(Converter.toPelvibexJMSString(userName),password,unifiedConnectionId);
        } catch (JMSException e) {
            if((e instanceof PelvibexException
                    || e instanceof ResourceAllocationException)) {
                if (e instanceof PelvibexException &&
                    Util.errorCodeMatches("ACCESS_DENIED_ERROR",(PelvibexException)e)) {
                    JMSSecurityException jmsSEx= new JMSSecurityException(FMQI18Nutil.getL10NMsg(PelvibexTopicConnectionFactory.class, "Could_not_authenticat_user_", userName), "ACCESS_DENIED_ERROR");
                    jmsSEx.setLinkedException(e);
                    throw jmsSEx;
                }

                String allowDurable=(String)getInitialContextEnvironment().get("AllowDurableConnections");
                if(allowDurable!=null && allowDurable.equalsIgnoreCase("true")) {
                    proxy=null;
                    //create the TopicConnection without a proxy
                }else{
                    //rethrow the exception
                    throw e;
                }

            } else {
                throw e;
            }
        }
        PelvibexTopicConnection conn= new PelvibexTopicConnection(this,proxy,userName,password);
        // The unified ID is set before the client ID is applied.
        conn.setUnifiedConnectionID(unifiedConnectionId);
        String  connectionClientID = factoryMetaData.getConnectionClientID();
        try {
            //only set the clientID if present
            if(connectionClientID != null && !connectionClientID.equals("")) {
                conn.setClientID(connectionClientID);
            }

        }  catch(PelvibexException jmse) {
            if(TRACE.Connection>0)
                jmse.printStackTrace();
            closeQuietly(conn);
            throw jmse;
        }
        catch (JMSException jmse) {
            if(TRACE.Connection>1)
                jmse.printStackTrace();
            closeQuietly(conn);
            throw new UnsuccessfulOperationException(PelvibexTopicConnectionFactory.class, "Failed_to_create_Connection",jmse);

        }
        return conn;
    }


    /**
     * Creates a HandleI for the ITopicConnection to the server by setting userName and password in its Credentials
     */
    public ITopicConnection createConnectionProxy(String userName, String password) throws JMSException {
        //userName is already encoded using Converter
        if(factoryMetaData.isForLPC())   {
            // The LPC path passes the metadata and -1 and skips the server memory check.
            if (userName!=null && password!=null){
                // for Local TopicConnectionFactory, pass the metadata along with the credentials
                return proxyFactory.createConnection(userName,password,factoryMetaData,-1);
            }else{
                return proxyFactory.createConnection("anonymous","anonymous",factoryMetaData,-1);
            }
        }
        ((PelvibexTopicConnectionFactoryProxy)proxyFactory).checkServerMemoryAvailibilty(); // support for resource allocation exception

        // If either credential is null, both become "anonymous". A user name given without a
        // password therefore connects anonymously.
        if (userName!=null && password!=null){
            return proxyFactory.createConnection(userName,password);
        }else{
            return proxyFactory.createConnection("anonymous","anonymous");
        }
    }

    /**
     * Creates a Connection Proxy
     */
    public ITopicConnection _createConnectionProxy(String userName, String password) throws JMSException {
         //userName is already encoded using Converter if not null
        if (factoryMetaData.isForLPC()) {
            if (userName == null || password == null )
                return proxyFactory.createConnection("anonymous","anonymous",factoryMetaData,-1);
            return proxyFactory.createConnection(userName,password,factoryMetaData,-1);
        }
        ((PelvibexTopicConnectionFactoryProxy)proxyFactory).checkServerMemoryAvailibilty(); // support for resource allocation exception

        if (userName!=null && password!=null){
            return ((PelvibexTopicConnectionFactoryProxy)proxyFactory)._createConnection(userName,password);
        }else{
            return ((PelvibexTopicConnectionFactoryProxy)proxyFactory)._createConnection("anonymous","anonymous");
        }
    }

    /**
     * Creates a Connection Proxy with a given unifiedTopicConnection ID
     */
    public ITopicConnection _createConnectionProxy(String userName, String password, String unifiedId) throws JMSException {
         //userName is already encoded using Converter if not null
        if(factoryMetaData.isForLPC()) {
            if (userName == null || password == null )
                return proxyFactory.createConnection("anonymous","anonymous",factoryMetaData,-1, unifiedId);
           return proxyFactory.createConnection(userName,password,factoryMetaData,-1, unifiedId);
        }
        ((PelvibexTopicConnectionFactoryProxy)proxyFactory).checkServerMemoryAvailibilty(); // support for resource allocation exception

        if (userName!=null && password!=null){
            return ((PelvibexTopicConnectionFactoryProxy)proxyFactory)._createConnection(userName,password,unifiedId);
        }else{
            return ((PelvibexTopicConnectionFactoryProxy)proxyFactory)._createConnection("anonymous","anonymous",unifiedId);
        }
    }



    /**
     * The JMS 1.1 createConnection methods return topic connections from this factory.
     */
    public Connection createConnection() throws JMSException {
        return createTopicConnection();
    }

    public Connection createConnection(String userName, String password) throws JMSException {
        return createTopicConnection(userName,password);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the metadata stamped with this build's minor version. readExternal restores it
        // from the stream.
        factoryMetaData.toStream(out, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);

    }

    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
        factoryMetaData.fromStream(in);
    }

    /**
     * Requires the proxy to be a PelvibexTopicConnectionFactoryProxy.
     */
    Hashtable getInitialContextEnvironment()
    {
        return ((PelvibexTopicConnectionFactoryProxy)proxyFactory).getIC_Env();

    }

    /**
     * Null credentials fall back to "anonymous"/"anonymous", matching the other proxy creators.
     */
    ITopicConnection createRevalidatedConnectionProxy(String userName,String password,int retrycount,long retryInterval,String unifiedId) throws PelvibexException  {
        if (userName==null || password==null){
            userName="anonymous";
            password="anonymous";
        }
        return ((PelvibexTopicConnectionFactoryProxy)proxyFactory).createRevalidatedConnection(userName,password,retrycount,retryInterval,unifiedId);
    }

    ITopicConnection createRevalidatedConnectionProxy (String username,String password,int retrycount,long retryInterval,String unifiedId,String providerURL) throws PelvibexException{
        if (username==null || password==null){
            username="anonymous";
            password="anonymous";
        }
        return ((PelvibexTopicConnectionFactoryProxy)proxyFactory).createRevalidatedConnection(username,password,retrycount,retryInterval,unifiedId,providerURL);
    }

    /**
     * A null connection is ignored. The shared timer is cancelled only when stopTimer is set and
     * no tracked connection remains. When no factory enables the hook, the list is always empty,
     * so any close with stopTimer cancels the timer.
     */
    void handleConnectionClose(PelvibexTopicConnection connection,boolean stopTimer) {
        if(connection == null)
            return;

        openConnections.remove(connection);
        //cancel the JMS timer once no connections remain open
        if(stopTimer && openConnections.size() <=0)
            JMSTimerHome.getJMSTimer().cancel();

    }

    /**
     * Run by ShutdownHandler; closes every tracked connection.
     */
    public static class ShutdownThread extends Thread {

        ShutdownThread() {
            super(FMQI18Nutil.getL10NMsg(PelvibexTopicConnectionFactory.class, "PelvibexMQ_RTL_Shutdown_Thread"));
            // Runs two steps above normal priority.
            setPriority(NORM_PRIORITY + 2);
        }

        public void run() {
            // The flag is set before any close, so it is already true while connections shut down.
            shutdownHookInExecution  = true;
           try {
                // An exception from any close ends the loop and skips clearing the list. The
                // exception is printed, not rethrown.
                for(Enumeration e=openConnections.elements();e.hasMoreElements();) {
                    PelvibexTopicConnection con  =(PelvibexTopicConnection)e.nextElement();
                    con.close();
                }
               openConnections.removeAllElements();

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
