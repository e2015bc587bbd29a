/*
 * Client side of an administrative connection: every server call goes through one KRPC link and,
 * in most cases, carries the integer token the server issued when the connection was made. Each
 * request method follows the same steps: it takes the link's request writer, writes a request code
 * and usually the token, sends and waits for the reply under the link's monitor, decodes the reply
 * and recycles both buffers. The service-manager getters wrap the same link in new proxies rather
 * than opening links of their own. Closing sends a close request and then always runs release,
 * which closes the link, stops the pinger and tells the owning connection; destroy reports a link
 * failure to that owner unless release has already run.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.md.MQConnectionMetaData;
import pelvibex.jms.runtime.PelvibexConnectionProperties;
import pelvibex.jms.runtime.PelvibexConnectionProxy;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.IAdminConnection;
import pelvibex.jms.services.admin.IDispatcherAdminService;
import pelvibex.jms.services.admin.ILogAdminService;
import pelvibex.jms.services.admin.IMQAdminService;
import pelvibex.jms.services.admin.IMonitoringAdminService;
import pelvibex.jms.services.admin.INamingAdminService;
import pelvibex.jms.services.admin.IRealmAdminService;
import pelvibex.jms.services.admin.ISnooperAdminService;
import pelvibex.jms.services.admin.ITraceAdminService;
import pelvibex.jms.services.log2.IHandler;
import pelvibex.jms.services.ping.IPinger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Properties;

class MQAdminConnectionProxy extends PelvibexConnectionProxy implements IAdminConnection, RtlErrorCodes {
    /**
     * The one link for all admin traffic: getPingConnection returns it and every service proxy is
     * built on it, so closing it in release affects all of them.
     */
    private final PelvibexKRPCObject krpcObject;
    private int connectionToken;
    private IPinger pinger;
    /**
     * Receives onDisconnect from release and onException from destroy; it is set after
     * construction through setOwningConnection.
     */
    private MQAdminConnection owningConnection;
    /**
     * Set by release and checked by destroy, so a failure reported after an orderly close is
     * ignored.
     */
    private boolean closed = false;

    MQAdminConnectionProxy(PelvibexKRPCObject krpcObject, int connectionToken) throws PelvibexException {
    	this.krpcObject = krpcObject;
    	this.connectionToken = connectionToken;
        pinger = null;

        // The token is stored on the link and both fields are assigned before
        // getConnectionProperties runs, because that call makes a server round trip from inside
        // the constructor and writes connectionToken.
        this.krpcObject.setConnectionToken(this.connectionToken);
        // The server's answer is wrapped so its single-socket flag can be read on the next line.
        m_connectionProps = new PelvibexConnectionProperties(getConnectionProperties());

        // With the single-socket option, the link sends and receives on one socket, reports its
        // failures to this proxy, and checkReaderThread is called on it once those settings are in
        // place.
        if (this.m_connectionProps.useSinleSocketForAdmin()) {
            this.krpcObject.setUseSingleSocketForSendReceive(true);
            this.krpcObject.setKRPCExceptionListener(this);
            this.krpcObject.checkReaderThread();
        }

    }

    public MQConnectionMetaData getConnectionMetaData() throws ConnectionFailedException, ThreadInterruptedException,
            PelvibexException {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        try {
            request = krpcObject.getRequestWriter();
            // Unlike the other requests in this class, this one carries no token.
            request.initializeRequest(8502);

            synchronized (krpcObject) {
                request.sendRequest();
                reply =  krpcObject.waitForReply();            	
            }
            MQConnectionMetaData mcmd = new MQConnectionMetaData();
            // The metadata object decodes the rest of the reply itself, so its read order must
            // match the layout the server sends.
            mcmd.fromStream(reply);
            return mcmd;
        } catch (InterruptedIOException e) {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQAdminConnectionProxy.class,"USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_getConnectionMetaData_call," + "thread_got_interrupted",e);
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_getConnectionMetaData_call," + "Kernel_I/O_error_occurred",e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_getConnectionMetaData_call," + "Kernel_I/O_error_occurred",e);
        } finally {
            // Buffers are recycled only when a reply arrived.
            if (reply != null) {
                request.recycle();
                reply.recycle();
            }
        }
    }

    /**
     * Each getter here builds a fresh, uncached proxy over the shared link.
     */
    public INamingAdminService getNamingServiceManager() throws PelvibexException {
        return new MQNamingServiceProxy(krpcObject);
    }

    public IRealmAdminService getRealmManager() throws PelvibexException {
        return new MQRealmServiceProxy(krpcObject);
    }

    public ITraceAdminService getTracingManager() throws PelvibexException {
        return new MQTraceServiceProxy(krpcObject);
    }

    public ILogAdminService getLoggingManager() throws PelvibexException {
        return new MQLogServiceProxy(krpcObject);
    }

    public IMQAdminService getMQAdminService() throws PelvibexException {
        return new MQAdminServiceProxy(krpcObject);
    }
    public ISnooperAdminService getSnoopingManager() throws PelvibexException {
        return new MQSnooperServiceProxy(krpcObject);
    }

    public IMonitoringAdminService getMonitoringServiceManager() throws PelvibexException {
        return new MQMonitoringServiceProxy(krpcObject);
    }
    public IDispatcherAdminService getDispatcherManager() throws PelvibexException {
        return new MQDispatcherServiceProxy(krpcObject);
    }
    public Hashtable getConnectionProperties() throws ConnectionFailedException, ThreadInterruptedException,
                                                      PelvibexException {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        try {
            request = krpcObject.getRequestWriter();
            request.initializeRequest(8504);
            // Write connection token
            request.writeInt(connectionToken);

            synchronized (krpcObject) {
                request.sendRequest();
            	reply =  krpcObject.waitForReply();            	
            }
            Hashtable tbl = new Hashtable();
            // Each entry is preceded by a non-zero byte and a zero byte ends the list; for example
            // 1, "a", "x", 0 yields {a=x}, and a leading 0 yields an empty table.
            while (reply.readByte() != 0) {
                // The key is read before the value because Java evaluates arguments left to right;
                // a repeated key keeps its last value.
                tbl.put(reply.readUTF(), reply.readUTF());
            }
            return tbl;
        } catch (InterruptedIOException e) {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQAdminConnectionProxy.class,"USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_getClientID_call," + "thread_got_interrupted",e);
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_getClientID_call," + "Kernel_I/O_error_occurred",e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_getClientID_call," + "Kernel_I/O_error_occurred",e);
        } finally {
            if (reply != null) {
                request.recycle();
                reply.recycle();
            }
        }
    }

    /**
     * Uses the same request and reply layout as getConnectionProperties; only the request code
     * differs.
     */
    public Hashtable getServerProperties() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        try {
            request = krpcObject.getRequestWriter();
            request.initializeRequest(8505);
            // Write connection token
            request.writeInt(connectionToken);

            synchronized (krpcObject) {
                request.sendRequest();
            	reply =  krpcObject.waitForReply();            	
            }
            Hashtable tbl = new Hashtable();
            while (reply.readByte() != 0) {
                tbl.put(reply.readUTF(), reply.readUTF());
            }
            return tbl;
        } catch (InterruptedIOException e) {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQAdminConnectionProxy.class,"USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_getClientID_call," + "thread_got_interrupted",e);
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_getClientID_call," + "Kernel_I/O_error_occurred",e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_getClientID_call," + "Kernel_I/O_error_occurred",e);
        } finally {
            if (reply != null) {
                request.recycle();
                reply.recycle();
            }
        }
    }

    public IPinger getPinger() throws PelvibexException {
        // Created lazily on first use and reused afterwards, so every caller gets the one pinger
        // that release later stops.
        if (pinger == null)
            pinger = new MQAdminConnectionPingerProxy(this, connectionToken, 2);
        return pinger;
    }

    @Override
    public PelvibexKRPCObject getPingConnection() {
        // Returns the admin link itself; no separate link is opened for pinging.
        return krpcObject;
    }

    public void destroy() {
        // Once release has run, a failure on the closed link is not passed on to the owner.
        if (closed) {
            return;
        }
        // Reports a kernel I/O error to the owning connection, so it must have been set through
        // setOwningConnection before the link can fail.
        owningConnection.onException(new PelvibexException(RtlErrorCodes.class,"KERNEL_IO_ERROR"));
    }

    @Override
    public void _close() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException {
        ClientRequestWriter request = null;
        ClientReplyReader reply = null;
        try {
            request = krpcObject.getRequestWriter();
            // The close request names the connection by its token, like the property queries.
            request.initializeRequest(8503);
            // Write connection token
            request.writeInt(connectionToken);

            synchronized (krpcObject) {
                request.sendRequest();
            	reply =  krpcObject.waitForReply();            	
            }
        } catch (InterruptedIOException e) {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQAdminConnectionProxy.class,"USER_THREAD_INTERRUPT_ERROR",
                        "Failed_to_execute_closeConnection_call," + "thread_got_interrupted",e);
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_closeConnection_call," + "Kernel_I/O_error_occurred",e);
        } catch (IOException e) {
            throw new ConnectionFailedException(MQAdminConnectionProxy.class,"KERNEL_IO_ERROR",
                    "Failed_to_execute_closeConnection_call," + "Kernel_I/O_error_occurred",e);
        } finally {
            if (reply != null) {
                request.recycle();
                reply.recycle();
            }
            // Local resources are released whether or not the server acknowledged the close.
            release();
        }
    }

    @Override
    public IHandler _createLogHandler(Properties designateProperties) throws PelvibexException {

        return null;

    }

    void setOwningConnection(MQAdminConnection owningConnection) {
        this.owningConnection = owningConnection;
    }

    private void release() {
        // Marked closed before anything is torn down, so any destroy call made while or after the
        // link closes returns at once.
        closed = true;
        // Each step has its own catch, so a failing link close cannot keep the pinger from
        // stopping or the owner from being told.
        try {
            if (krpcObject != null) {
                krpcObject.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (pinger != null) {
                pinger.stop();
            }
        } catch (Exception e) {}
        // The owner is told last, after the link and pinger are shut down, and is skipped if
        // setOwningConnection was never called.
        if (owningConnection != null) {
            owningConnection.onDisconnect();
        }
    }

}
