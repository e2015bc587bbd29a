/*
 * Presents one JMS connection that is backed by a queue sub-connection and a topic sub-connection.
 * Two constructors accept the sub-connections ready-made; the other two leave them null, and
 * checkQueueConnection or checkTopicConnection then builds each one from the unified factory the
 * first time a method needs it. When a sub-connection is built this way, the client ID, CSP ID,
 * exception listener, resume directory (queue side only) and started state stored here are applied
 * to it. Setters store their value and pass it on to whichever sub-connections already exist.
 * Errors from those sub-connections reach handleException, which keeps a paired I/O failure from
 * being reported twice. The two recovery methods scan a resume directory for files left by
 * large-message producers and consumers.
 */
package pelvibex.jms.runtime.common;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.ILMConnection;
import pelvibex.jms.runtime.IPelvibexQueueConnection;
import pelvibex.jms.runtime.IPelvibexTopicConnection;
import pelvibex.jms.runtime.IRequestorSession;
import pelvibex.jms.runtime.IRequestorSessionFactory;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.common.lm.RecoverableMessagesEnum;
import pelvibex.jms.runtime.ptp.PelvibexQueue;
import pelvibex.jms.runtime.ptp.PelvibexQueueConnection;
import pelvibex.jms.runtime.pubsub.PelvibexTopicConnection;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

public class PelvibexConnection implements Connection, ILMConnection, RtlErrorCodes, IRequestorSessionFactory
{
    /**
     * Supplies the queueConnectionFactory and topicConnectionFactory that the check methods use;
     * revalidate also calls it.
     */
    private PelvibexUnifiedConnectionFactory unifiedFactory = null;
    /**
     * Null until it is passed to a constructor or created by checkQueueConnection; every method
     * that only forwards tests it for null first.
     */
    private IPelvibexQueueConnection queueConnection = null;
    private IPelvibexTopicConnection topicConnection = null;
    /**
     * The user's listener, which handleException reports to. Sub-connections that exist when it is
     * set receive it directly; sub-connections created later receive a CommonExceptionListener
     * wrapper instead.
     */
    private ExceptionListener       exceptionListener      = null;
    /**
     * True from the moment one sub-connection's exception claims handling until the finally block
     * of handleException clears it.
     */
    private volatile boolean        handlingException      = false;
    /**
     * Set after an I/O error has been delivered while both sub-connections exist. When the other
     * side's matching error finds it set, that error is dropped and the flag is cleared.
     */
    private volatile boolean        ioErrorReported        = false;
    /**
     * Set by the second sub-connection's handler before it wakes the first, so a first handler
     * that reaches its wait late does not wait for a notify already given.
     */
    private volatile boolean        pairArrived            = false;
    /**
     * Makes listener threads take turns claiming handlingException; it is a separate monitor from
     * this.
     */
    private Object                  exceptionLock          = null;
    /**
     * The two credentials are kept only so that sub-connections created on demand can be opened
     * with them.
     */
    private String userName = null;
    private String password = null;
    /**
     * Once set, getClientID returns it instead of asking either sub-connection.
     */
    private String clientId;
    private String cspConnectionId;
    /**
     * Checked by the check methods so that a sub-connection created late is started to match the
     * others.
     */
    private boolean started;
    /**
     * Null means that the recovery methods choose a default, which they then store here.
     */
    private String resumeDirectory;
    /**
     * When true, createSession hands this connection to PelvibexSession instead of opening both
     * sub-sessions at once.
     */
    private boolean lazyThreadCreation;
    /**
     * Passed to both factories when a sub-connection is created on demand.
     */
    private String unifiedConnectionId;

    /**
     * Keeps the credentials and leaves both sub-connections null, so each one is created when it
     * is first used.
     */
    protected PelvibexConnection(PelvibexUnifiedConnectionFactory unifiedFactory, String userName, String password) throws JMSException
    {
        this.unifiedFactory  = unifiedFactory;
        exceptionLock   = new Object();
        this.password=password;
        this.userName=userName;
    }
    protected PelvibexConnection(PelvibexUnifiedConnectionFactory unifiedFactory, String userName, String password,
        String unifiedConnectionId) throws JMSException
    {
        this.unifiedFactory  = unifiedFactory;
        exceptionLock   = new Object();
        this.password=password;
        this.userName=userName;
        this.unifiedConnectionId = unifiedConnectionId;
    }

    /**
     * This constructor does not store a user name or password, so if a sub-connection is still
     * null later, the check methods create it with null credentials.
     */
    protected PelvibexConnection(PelvibexUnifiedConnectionFactory unifiedFactory,IPelvibexQueueConnection queueConnection,IPelvibexTopicConnection topicConnection) throws JMSException
    {
        this.unifiedFactory  = unifiedFactory;
        this.queueConnection=queueConnection;
        this.topicConnection=topicConnection;
        exceptionLock   = new Object();
    }
    protected PelvibexConnection(PelvibexUnifiedConnectionFactory unifiedFactory,IPelvibexQueueConnection queueConnection,
        IPelvibexTopicConnection topicConnection, String unifiedConnectionId) throws JMSException
    {
        this.unifiedFactory  = unifiedFactory;
        this.queueConnection=queueConnection;
        this.topicConnection=topicConnection;
        exceptionLock   = new Object();
        this.unifiedConnectionId = unifiedConnectionId;
    }
    /**
     * Creates the queue sub-connection if needed; the metadata always comes from the queue side.
     */
    public synchronized ConnectionMetaData getMetaData() throws JMSException, IllegalStateException
    {
        checkQueueConnection();
        return queueConnection.getMetaData();
    }

    /**
     * Order of precedence: the stored client ID, then the topic sub-connection, then the queue
     * sub-connection, then null. No sub-connection is created here.
     */
    public synchronized String getClientID() throws JMSException
    {
        if(clientId != null) return clientId;
        if(topicConnection!=null)
        return topicConnection.getClientID();
        else if (queueConnection!=null)
        return queueConnection.getClientID();
        else
        return null;
    }
        
    /**
     * Never creates a sub-connection. It returns false when neither exists, and the casts assume
     * the concrete Pelvibex classes.
     */
    public boolean isConnected()
    {
        if(topicConnection!=null)
       return ((PelvibexTopicConnection)topicConnection).isConnected();
        else if(queueConnection!=null)
        return ((PelvibexQueueConnection)queueConnection).isConnected();
        else 
        return false;
    }

    public synchronized ExceptionListener getExceptionListener() throws JMSException, IllegalStateException
    {
         return exceptionListener;
    }

    public String getResumeDirectory()
    {
        return resumeDirectory;
    }

    /**
     * Opens, or creates, the queue sub-connection and a non-transacted AUTO_ACKNOWLEDGE session
     * before scanning. If that fails, the error is only traced and the enumeration carries a null
     * session.
     */
    public Enumeration getUnfinishedMessagesToSend()
    {
        Vector      recoverMsgsQueue    = new Vector();
        QueueSession queueSession        = null;
        try
        {
            checkQueueConnection();
            queueSession        = (QueueSession) queueConnection.createSession(false,Session.AUTO_ACKNOWLEDGE);
        }
        catch (JMSException situe)
        {
            if(TRACE.LMS>3)
            {
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"Error_while_creating_the_lm_session_handle"));
                situe.printStackTrace();
            }
        }


        // The default is relative to the process working directory. Because it is written back to
        // the field, later calls reuse it.
        if(resumeDirectory==null)
        {
            resumeDirectory=".\\resumeDir";
            if(TRACE.LMS>3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"UserDirectory_has_not_been_set_Using_the_default_directory_for_resume_:_",resumeDirectory));
        }
        File resumeDir=new File(resumeDirectory);
        // A path that is missing or is not a directory gives an empty enumeration, which still
        // carries whatever session was opened.
        if(!resumeDir.isDirectory())
        {
            if(TRACE.LMS>3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"Invalid_resume_Dir_has_been_specified"));
            RecoverableMessagesEnum e=new RecoverableMessagesEnum(
                    recoverMsgsQueue,queueSession);
            // The queue sub-connection is still null here if checkQueueConnection failed, so the
            // large-UTF flag is set only when the server properties can be read.
            if(queueConnection!=null)
            e.setLargeUTFSupported(
                    queueConnection.getServerProperties().isLargeUTFSupported());
            return e;
        }
        String[] resumeFiles=resumeDir.list();
        for(int i=0;i<resumeFiles.length;i++)
        {
            String currentFile=resumeFiles[i];
            // Only producer files are recovered here. For example, "JMSX_LM_producer_a.bak" causes
            // any existing "JMSX_LM_producer_a" to be deleted, the backup to be renamed to that
            // name, and ".../JMSX_LM_producer_a" to be queued.
            if(currentFile.startsWith("JMSX_LM_producer_"))
            {
                if(currentFile.endsWith(".bak"))/*Renaming *.bak file to file*/
                {
                    // lastIndexOf removes only the final suffix, so "x.bak.bak" becomes "x.bak".
                    int bindex=currentFile.lastIndexOf(".bak");
                    String tname=currentFile.substring(0,bindex);

                    // The existing plain file is deleted first so that the backup can take its
                    // name.
                    File ttt=new File(resumeDir+File.separator+tname);
                    if(ttt.exists())
                    {
                       ttt.delete();
                    }
                    new File(resumeDir+File.separator+currentFile).renameTo(new File(resumeDir+File.separator+tname));
                    // From here on, the name without the suffix is used, so the queued path names
                    // the restored file and not the backup.
                    currentFile=tname;
                }
                else if(new File(resumeDir+File.separator+currentFile+".bak").exists())
                {
                    continue; //the file is taken over from its *.bak copy
                }
                // Entries are full path strings made from the directory path as it was given.
                recoverMsgsQueue.addElement(resumeDir+File.separator+currentFile);
            }
        }
        RecoverableMessagesEnum e=new RecoverableMessagesEnum(
                recoverMsgsQueue,queueSession);
        if(queueConnection!=null)
        e.setLargeUTFSupported(
                queueConnection.getServerProperties().isLargeUTFSupported());
        return e;
    }

    /**
     * Mirrors getUnfinishedMessagesToSend for consumer files. Here the session is opened only
     * after the scan, and only if the queue sub-connection exists.
     */
    public Enumeration getUnfinishedMessagesToReceive()
    {
        try
        {
            // A failure here is only traced. The scan below still runs, and no session is opened
            // later.
            checkQueueConnection();
        }
        catch (JMSException situe)
        {
            if(TRACE.LMS>3)
            {
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"Error_while_creating_the_lm_session_handle"));
                situe.printStackTrace();
            }
        }
        Vector      recoverMsgsQueue    = new Vector();
        QueueSession queueSession        = null;

        if(resumeDirectory==null)
        {
            resumeDirectory=".\\resumeDir";
            if(TRACE.LMS>3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"UserDirectory_has_not_been_set_Using_the_default_directory_for_resume_:_",resumeDirectory));
        }
        File resumeDir=new File(resumeDirectory);
        if(!resumeDir.isDirectory())
        {
            if(TRACE.LMS>3)
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"Invalid_resume_Dir_has_been_specified"));
            RecoverableMessagesEnum e=new RecoverableMessagesEnum(
                    recoverMsgsQueue,queueSession);
            if(queueConnection!=null)
            e.setLargeUTFSupported(
                    queueConnection.getServerProperties().isLargeUTFSupported());
            return e;
        }
        String[] resumeFiles=resumeDir.list();

        for(int i=0;i<resumeFiles.length;i++)
        {
            String currentFile=resumeFiles[i];
            // Only consumer files are recovered here; the .bak handling is the same as on the
            // producer side.
            if(currentFile.startsWith("JMSX_LM_consumer_"))
            {
                if(currentFile.endsWith(".bak"))/*Renaming *.bak file to file*/
                {
                    int bindex=currentFile.lastIndexOf(".bak");
                    String tname=currentFile.substring(0,bindex);

                    File ttt=new File(resumeDir+File.separator+tname);
                    if(ttt.exists())
                    {
                       ttt.delete();
                    }
                    new File(resumeDir+File.separator+currentFile).renameTo(new File(resumeDir+File.separator+tname));
                    currentFile=tname;
                }
                else if(new File(resumeDir+File.separator+currentFile+".bak").exists())
                {
                    continue; //the file is taken over from its *.bak copy
                }
                recoverMsgsQueue.addElement(resumeDir+File.separator+currentFile);
            }
        }
        try
        {
            // If checkQueueConnection failed above, the field is still null, so no session is
            // opened and the enumeration gets null.
            if(queueConnection!=null)
            queueSession        = (QueueSession) queueConnection.createSession(false,Session.AUTO_ACKNOWLEDGE);
        }
        catch (JMSException situe)
        {
            if(TRACE.LMS>3)
            {
                System.out.println(FMQI18Nutil.getL10NMsg(PelvibexConnection.class,"Error_while_creating_the_lm_session_handle"));
                situe.printStackTrace();
            }
        }
        RecoverableMessagesEnum e=new RecoverableMessagesEnum(
                recoverMsgsQueue,queueSession);
        if(queueConnection!=null)
        e.setLargeUTFSupported(
                queueConnection.getServerProperties().isLargeUTFSupported());
        return e;
    }

    public boolean isCSPEnabled()
    {
        throw new java.lang.UnsupportedOperationException("Method isCSPEnabled() not yet implemented.");
    }

    /**
     * Creates the queue sub-connection if needed; the URL is taken from the queue side only.
     */
    public synchronized String getConnectUrl() throws JMSException, IllegalStateException
    {
        checkQueueConnection();
        return queueConnection.getConnectUrl();
    }

    public String getUnifiedConnectionID()
    {
        return unifiedConnectionId;
    }

    /**
     * Affects only sub-connections created after this call; existing ones keep the ID they were
     * opened with.
     */
    public void setUnifiedConnectionID(String unifiedConnectionId)
    {
        this.unifiedConnectionId=unifiedConnectionId;
    }

    /**
     * The field is set first, and the topic side is updated before the queue side. If the topic
     * call throws, the queue side is not updated, but the stored value is still used for
     * sub-connections created later.
     */
    public void setCSPConnectionID(String cspconnid) throws PelvibexException
    {
        this.cspConnectionId=cspconnid;
        if(topicConnection!=null)topicConnection.setCSPConnectionID(cspconnid);
        if(queueConnection!=null)queueConnection.setCSPConnectionID(cspconnid);
    }

    /**
     * Because the field is assigned before forwarding, getClientID returns the new value even when
     * a sub-connection rejects it.
     */
    public synchronized void setClientID(String clientID) throws JMSException, InvalidClientIDException, IllegalStateException
    {
        this.clientId=clientID;
        if(queueConnection!=null)
        queueConnection.setClientID(clientID);
        if(topicConnection!=null)
        topicConnection.setClientID(clientID);
    }

    /**
     * Existing sub-connections receive the user's listener directly, bypassing handleException;
     * only sub-connections created later are wrapped.
     */
    public synchronized void setExceptionListener(ExceptionListener exceptionListener) throws JMSException, IllegalStateException
    {
        this.exceptionListener=exceptionListener;
        if(queueConnection!=null)
        queueConnection.setExceptionListener(exceptionListener);
        if(topicConnection!=null)
        topicConnection.setExceptionListener(exceptionListener);
    }

    /**
     * Only the queue side uses a resume directory; the cast assumes the concrete
     * PelvibexQueueConnection class.
     */
    public void setResumeDirectory(String userDirectory)
    {
        this.resumeDirectory=userDirectory;
        if(queueConnection!=null)
        ((PelvibexQueueConnection)queueConnection).setResumeDirectory(userDirectory);
    }

    public void setWaitingForRequests(boolean isWaitingForRequests)
    {
        throw new java.lang.UnsupportedOperationException("Method setWaitingForRequests() not yet implemented.");
    }

    /**
     * Pings only the sub-connections that exist, topic first; neither ping overload creates one.
     */
    public void ping(int lpcType) throws PelvibexException
    {
        if(topicConnection!=null)
        topicConnection.ping(lpcType);
        if(queueConnection!=null)
        queueConnection.ping(lpcType);
    }

    public void ping() throws PelvibexException
    {
        if(topicConnection!=null)
        topicConnection.ping();
        if(queueConnection!=null)
        queueConnection.ping();
    }

    /**
     * Calls the factory's getLeastLoadedServer before revalidating each sub-connection that
     * exists; its return value is not used here.
     */
    public void revalidate() throws Exception
    {
        unifiedFactory.getLeastLoadedServer();
        if(topicConnection != null) topicConnection.revalidate();
        if(queueConnection != null) queueConnection.revalidate();
    }

    /**
     * Like purgePendingMessages, acts only on sub-connections that already exist, topic side
     * first.
     */
    public void sendPendingMessages() throws Exception
    {
        if(topicConnection!=null)topicConnection.sendPendingMessages();
        if(queueConnection!=null)queueConnection.sendPendingMessages();
    }

public void purgePendingMessages() throws Exception
    {
        if(topicConnection!=null)topicConnection.purgePendingMessages();
        if(queueConnection!=null)queueConnection.purgePendingMessages();
    }

    /**
     * Unlike the queue- and topic-specific methods, the non-lazy path does not call the check
     * methods, so both sub-connections must already exist.
     */
    public synchronized Session createSession(boolean transacted, int acknowledgeMode) throws JMSException, IllegalStateException
    {
        if(lazyThreadCreation)return new PelvibexSession(this,transacted,acknowledgeMode);
        QueueSession queueSession= (QueueSession)queueConnection.createSession(transacted,acknowledgeMode);
        TopicSession topicSession= (TopicSession)topicConnection.createSession(transacted,acknowledgeMode);
        return new PelvibexSession(queueSession,topicSession,transacted,acknowledgeMode);
    }

    /**
     * The flag is set before starting, so a sub-connection created afterwards by a check method is
     * started too.
     */
    public synchronized void start() throws JMSException, IllegalStateException
    {
        started=true;
        if(queueConnection!=null)
        queueConnection.start();
        if(topicConnection!=null)
        topicConnection.start();
    }

    /**
     * The flag is cleared only after both stops have returned; if a stop throws, it stays true.
     */
    public synchronized void stop() throws JMSException, IllegalStateException
    {
        if(queueConnection!=null)
        queueConnection.stop();
        if(topicConnection!=null)
        topicConnection.stop();
        started=false;
    }

    /**
     * The fields and the started flag are left as they are after closing.
     */
    public synchronized void close() throws JMSException
    {
        if(queueConnection!=null)
        queueConnection.close();
        if(topicConnection!=null)
        topicConnection.close();
    }

    /**
     * Creates the topic sub-connection if needed, then hands the whole request to it.
     */
    public synchronized ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        checkTopicConnection();
        return topicConnection.createDurableConnectionConsumer(topic,subscriptionName,messageSelector,sessionPool,maxMessages);
    }

    public synchronized ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        // Only PelvibexQueue is routed to the queue connection. Every other destination goes to the
        // topic connection.
        if(destination instanceof PelvibexQueue)
        {
            checkQueueConnection();
            return queueConnection.createConnectionConsumer(destination,messageSelector,sessionPool,maxMessages);
        }
        else
        {
            checkTopicConnection();
            return topicConnection.createConnectionConsumer(destination,messageSelector,sessionPool,maxMessages);
        }
    }

    /**
     * Only the queue side tracks transfers; with no queue sub-connection the answer is false.
     */
    public synchronized boolean hasTransfersInExecution()
    {
        if(queueConnection!=null)
        return ((PelvibexQueueConnection)queueConnection).hasTransfersInExecution();
        else
        return false;
    }

    public String createLargeMessageID()
    {
        throw new java.lang.UnsupportedOperationException("Method createLargeMessageID() not yet implemented.");
    }

    public void incrementActiveTransferCount()
    {
        throw new java.lang.UnsupportedOperationException("Method incrementActiveTransferCount() not yet implemented.");
    }

    public void decrementActiveTransferCount()
    {
        throw new java.lang.UnsupportedOperationException("Method decrementActiveTransferCount() not yet implemented.");
    }

    /**
     * Creates the queue sub-connection if needed and casts the session it returns to QueueSession.
     */
    public synchronized QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkQueueConnection();
        return (QueueSession) queueConnection.createSession(transacted,acknowledgeMode);
    }

    /**
     * Creates the topic sub-connection if needed and casts the session it returns to TopicSession.
     */
    public synchronized TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkTopicConnection();
        return (TopicSession) topicConnection.createSession(transacted,acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        throw new java.lang.UnsupportedOperationException("Method createConnectionConsumer() not yet implemented.");
    }

    /* (non-Javadoc)
     * @see pelvibex.jms.runtime.IRequestorSessionFactory#createRequestorSession(java.lang.String)
     */
    public IRequestorSession createRequestorSession(String serviceName) throws PelvibexException
    {
        // Does not call checkQueueConnection. Any failure, including a null field or a failed
        // cast, is wrapped in UnsuccessfulOperationException.
        try
        {
            return ((IRequestorSessionFactory)queueConnection).createRequestorSession(serviceName);
        }
        catch (Exception e)
        {
           throw new UnsuccessfulOperationException(e);
        }
    }
    protected void setLazyThreadCreation(boolean b)
    {
        this.lazyThreadCreation=b;
    }
    /**
     * The stored state is applied in this order: client ID, CSP ID, a listener wrapper marked as
     * topic, then start if the connection is started. The client ID is therefore set before the
     * sub-connection starts.
     */
    protected void checkTopicConnection() throws JMSException
    {
        if(topicConnection==null)
        {
            topicConnection=unifiedFactory.topicConnectionFactory._createTopicConnection(userName,password,unifiedConnectionId);
            if(clientId!=null)
                topicConnection.setClientID(clientId);
            // Applied after the client ID, so a stored CSP connection ID reaches the new
            // connection too.
            if(cspConnectionId!=null)
                topicConnection.setCSPConnectionID(cspConnectionId);
            if(exceptionListener!=null)
                topicConnection.setExceptionListener(new CommonExceptionListener(this, true));
            if(started)
                topicConnection.start();

        }
    }
    /**
     * Same order as checkTopicConnection, with the resume directory applied before the start and a
     * listener wrapper marked as queue.
     */
    protected void checkQueueConnection() throws JMSException
    {
        if(queueConnection==null)
        {
            queueConnection=unifiedFactory.queueConnectionFactory._createQueueConnection(userName,password,unifiedConnectionId);
            if(clientId!=null)
                queueConnection.setClientID(clientId);
            if(cspConnectionId!=null)
                queueConnection.setCSPConnectionID(cspConnectionId);
            if(exceptionListener!=null)
                queueConnection.setExceptionListener(new CommonExceptionListener(this, false));
            if(resumeDirectory!=null)
                ((PelvibexQueueConnection)queueConnection).setResumeDirectory(resumeDirectory);
            if(started)
                queueConnection.start();
        }
    }

    /**
     * Reconciles exceptions from the two sub-connections. The first arrival claims
     * handlingException; a KERNEL_IO_ERROR then, when both sub-connections exist, waits on this
     * object until the second arrives (with only one, it is reported at once). The second sets
     * pairArrived, wakes the first and then waits on its own sub-connection's monitor until
     * handlingException is cleared. The first reports to the listener, clears handlingException
     * and then notifies the second's monitor. The second, on finding ioErrorReported set for an
     * I/O error, returns without reporting.
     */
    private void handleException(JMSException e, boolean isTopic)
    {
        try
        {
            synchronized (exceptionLock)
            {
                // A second arrival while another exception is being handled. Whatever the error
                // code, it wakes the first handler and then waits until handling ends. It keeps
                // exceptionLock while it waits, so a third exception blocks at the outer lock
                // until it is released.
                if(handlingException)
                {//notifying the thread that is from the other connection waiting on this lock
                    // hence that thread can get an lock on other connection and can resume
                    synchronized (this)
                    {
                        pairArrived = true;
                        this.notify();
                    }
                    // Waits on its own sub-connection's monitor, which is the object the first
                    // handler's finally block notifies.
                    if(isTopic)
                    {
                        synchronized (topicConnection)
                        {
                            while(handlingException)
                                topicConnection.wait();
                        }
                    }
                    else
                    {
                        synchronized (queueConnection)
                        {
                            while(handlingException)
                                queueConnection.wait();
                        }
                    }
                }
                else
                {
                    // The first arrival claims handling and clears pairArrived left over from an
                    // earlier round.
                    handlingException = true;
                    pairArrived = false;
                }
            }
            // A second I/O error can only come when the other sub-connection exists.
            boolean paired = queueConnection!=null && topicConnection!=null;


            // This is the same monitor that the synchronized public methods use. wait releases it,
            // but onException runs while holding it, so other threads calling those methods block
            // until the listener returns.
            synchronized (this)
            {
                // Example with both sub-connections open: the queue side receives KERNEL_IO_ERROR,
                // claims handling and waits; the topic side's error sets pairArrived and wakes it.
                // The queue side reports and sets ioErrorReported; then, in finally, it clears
                // handlingException and notifies the topic side. The topic side then reaches this
                // line, clears the flag and returns. The error code is compared ignoring case.
                if("KERNEL_IO_ERROR".equalsIgnoreCase(e.getErrorCode())
                       && ioErrorReported)
                {
                    ioErrorReported = false;
                    return;
                }
                // Only an I/O error that has a partner to come waits here; other errors are
                // reported as soon as they arrive.
                if("KERNEL_IO_ERROR".equalsIgnoreCase(e.getErrorCode()) && paired)
                    while(!pairArrived)
                        this.wait();
                // The listener used is whichever one is set at this moment.
                exceptionListener.onException(e);
                // Set only after a delivered I/O error that has a second to come.
                if("KERNEL_IO_ERROR".equalsIgnoreCase(e.getErrorCode()) && paired)
                    ioErrorReported = true;
            }
        }
        catch (Throwable t)
        {
            // Listener exceptions and interrupts alike are rethrown unchecked, after the release
            // steps below.
            RuntimeException rt = new RuntimeException(
                    "UnExpected exception while printing");
            rt.initCause(t);
            throw rt;
        }
        finally
        {
        // Runs on every path, including the dropped second I/O error. It releases a handler
        // waiting on the other side's monitor; when the first handler reaches this point, the
        // second is the one waiting.
        handlingException = false;
        if(isTopic && queueConnection!=null)
        {
            synchronized (queueConnection)
            {
                queueConnection.notify();
            }
        }
        else if(!isTopic && topicConnection!=null)
        {
            synchronized (topicConnection)
            {
                topicConnection.notify();
            }
        }
        }
    }
    /**
     * One instance is installed on each sub-connection created on demand. The flag records which
     * side it serves, so handleException waits on, and notifies, the right monitors.
     */
    class CommonExceptionListener implements ExceptionListener
    {
        PelvibexConnection m_connection = null;
        boolean		m_bIsTopicConnectionListener;
        CommonExceptionListener(PelvibexConnection connection, boolean bIsTopicConnectionListener)
        {
            m_connection = connection;
            m_bIsTopicConnectionListener = bIsTopicConnectionListener;
        }
        public void onException(JMSException exception)
        {
            m_connection.handleException(exception, m_bIsTopicConnectionListener);
        }
    }
}
