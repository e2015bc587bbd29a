/*
 * Client-side stub for the monitoring admin service: each of the four operations builds a request
 * on the shared PelvibexKRPCObject, sends it and blocks until the reply arrives, and no reply data
 * is ever read. startSystemEvents and stopSystemEvents send only a request code, addMonitor
 * appends an int mode and a long interval, and removeMonitor appends only the mode. Every method
 * turns an InterruptedIOException into ThreadInterruptedException when the calling thread was
 * interrupted and into ConnectionFailedException otherwise, and any other IOException also becomes
 * ConnectionFailedException. The writer and reader are recycled in finally once a reply has been
 * received.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.IMonitoringAdminService;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * This object represents the proxy for the server MQMonitoringService.
 */

class MQMonitoringServiceProxy implements IMonitoringAdminService, RtlErrorCodes
{
    /**
     * Shared transport for every call. Its monitor is what keeps one request's send and its reply
     * wait together when several threads use the same object.
     */
    private final PelvibexKRPCObject krpcObject;

    /**
     * The KRPC object is stored as given, and nothing is sent until one of the operations is
     * called.
     */
    MQMonitoringServiceProxy(PelvibexKRPCObject krpcObj)
    {
        krpcObject = krpcObj;
    }


    /**
     * Sends request code 8901 with no payload and waits for the reply. The reply body is not read,
     * so returning normally means only that a reply arrived.
     */
    public void startSystemEvents() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter requestWriter = null;
        ClientReplyReader replyReader = null;
        try
        {
            // The writer is obtained and filled outside the lock, so building a request does not
            // hold up other threads; only the send and the wait are synchronized.
            requestWriter = krpcObject.getRequestWriter();
            requestWriter.initializeRequest(8901);

            // Sending and waiting under one lock on krpcObject means no other thread synchronizing
            // on the same object can send or take a reply between this request and its reply.
            synchronized (krpcObject)
            {
                requestWriter.sendRequest();
                replyReader = krpcObject.waitForReply();
            }
        }
        catch (InterruptedIOException iioex)
        {
            // Thread.interrupted both tests and clears the interrupt flag. An interrupted caller
            // gets ThreadInterruptedException naming its thread, while an InterruptedIOException
            // without the flag, such as a timeout, is reported as a connection failure.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQMonitoringServiceProxy.class,
                                                     "USER_THREAD_INTERRUPT_ERROR", "Unable_to_Start_the_Snooping_System_Thread_interrupted::_",
                                                     Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                    "KERNEL_IO_ERROR", "InterruptedIOException::Unable_to_Start_the_Snooping_System_",
                                                    iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                "IO_ERROR", "IOException::Unable_to_Start_the_Snooping_System_", ioex);
        }
        finally
        {
            // Recycling depends on the reader alone: a reply implies the writer was also obtained,
            // so both are returned. If the exchange failed before a reply came back, neither is
            // recycled here.
            if (replyReader != null)
            {
                requestWriter.recycle();
                replyReader.recycle();
            }
        }
    }


    /**
     * Same exchange as startSystemEvents but with request code 8902, and again the reply body is
     * not read.
     */
    public void stopSystemEvents() throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter requestWriter = null;
        ClientReplyReader replyReader = null;
        try
        {
            requestWriter = krpcObject.getRequestWriter();
            requestWriter.initializeRequest(8902);

            synchronized (krpcObject)
            {
                requestWriter.sendRequest();
                replyReader = krpcObject.waitForReply();
            }
        }
        catch (InterruptedIOException iioex)
        {
            // The interrupt flag is already cleared by the time the exception is thrown, so
            // callers must rely on the exception rather than on the thread's interrupt state.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQMonitoringServiceProxy.class,
                                                     "USER_THREAD_INTERRUPT_ERROR", "Unable_to_Stop_the_Snooping_System_Thread_interrupted::_",
                                                     Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                    "KERNEL_IO_ERROR", "InterruptedIOException::Unable_to_Stop_the_Snooping_System_",
                                                    iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                "IO_ERROR", "IOException::Unable_to_Stop_the_Snooping_System_", ioex);
        }
        finally
        {
            if (replyReader != null)
            {
                requestWriter.recycle();
                replyReader.recycle();
            }
        }
    }

    /**
     * Request 8903 carries the mode and then the interval, in that order, as part of the request
     * layout. Neither value is checked here, so zero or negative values are sent unchanged.
     */
    public void addMonitor(int mode, long interval) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter requestWriter = null;
        ClientReplyReader replyReader = null;
        try
        {
            requestWriter = krpcObject.getRequestWriter();
            requestWriter.initializeRequest(8903);
            requestWriter.writeInt(mode);
            requestWriter.writeLong(interval);
            synchronized (krpcObject)
            {
                requestWriter.sendRequest();
                replyReader = krpcObject.waitForReply();
            }
        }
        catch (InterruptedIOException iioex)
        {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQMonitoringServiceProxy.class,
                                                     "USER_THREAD_INTERRUPT_ERROR", "Unable_to_register_the_Monitoring_for_all_destinations_Thread_interrupted::_",
                                                     Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                    "KERNEL_IO_ERROR", "InterruptedIOException::Unable_to_register_the_Monitoring_for_all_destinations_",
                                                    iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                "IO_ERROR", "IOException::Unable_to_register_the_Monitoring_for_all_destinations_", ioex);
        }
        finally
        {
            if (replyReader != null)
            {
                requestWriter.recycle();
                replyReader.recycle();
            }
        }
    }

    /**
     * Request 8904 carries only the mode and no interval, so removal is keyed on the mode alone.
     */
    public void removeMonitor(int mode) throws ThreadInterruptedException, ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter requestWriter = null;
        ClientReplyReader replyReader = null;
        try
        {
            requestWriter = krpcObject.getRequestWriter();
            requestWriter.initializeRequest(8904);
            requestWriter.writeInt(mode);
            synchronized (krpcObject)
            {
                requestWriter.sendRequest();
                replyReader = krpcObject.waitForReply();
            }
        }
        catch (InterruptedIOException iioex)
        {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQMonitoringServiceProxy.class,
                                                     "USER_THREAD_INTERRUPT_ERROR", "Unable_to_remove_the_Monitoring_for_all_destinations_Thread_interrupted::_",
                                                     Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                    "KERNEL_IO_ERROR", "InterruptedIOException::Unable_to_remove_the_Monitoring_for_all_destinations_",
                                                    iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQMonitoringServiceProxy.class,
                                                "IO_ERROR", "IOException::Unable_to_remove_the_Monitoring_for_all_destinations_", ioex);
        }
        finally
        {
            if (replyReader != null)
            {
                requestWriter.recycle();
                replyReader.recycle();
            }
        }
    }

}
