/*
 * Client-side proxy for trace administration: each ITraceAdminService call becomes one
 * request/reply exchange over the shared krpcObject. Every method follows the same sequence:
 * obtain a request writer, stamp it with a numeric request code, write any arguments, then send
 * and wait for the reply while holding the krpcObject lock, and finally read whatever the reply
 * carries. Failure to obtain a writer surfaces as IllegalOperationException and any IOException
 * during the exchange as ConnectionFailedException. The writer and reader are recycled in finally
 * only once a reply has been received.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.ITraceAdminService;

import java.io.IOException;
import java.util.Hashtable;

class MQTraceServiceProxy implements ITraceAdminService, RtlErrorCodes
{
    /**
     * Shared channel for every request, and also the monitor that serialises the send-and-wait
     * pairs across all methods of this proxy.
     */
    private final PelvibexKRPCObject krpcObject;

    MQTraceServiceProxy(PelvibexKRPCObject krpcObject)
    {
        this.krpcObject = krpcObject;
    }

    public Hashtable getAllTraceComponents()
            throws IllegalOperationException,
            ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            // Any exception from getRequestWriter, checked or unchecked, is rewrapped so callers
            // see one IllegalOperationException; that exception is not an IOException, so the
            // outer catch lets it pass through unchanged.
            try
            {
                writer = krpcObject.getRequestWriter();
            }
            catch (Exception e)
            {
                throw new IllegalOperationException(MQTraceServiceProxy.class, "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_object,getAllTraceComponent_call_failed.", e);
            }

            // Request code 8203 selects the list-all-components operation, and no arguments follow
            // it.
            writer.initializeRequest(8203);

            // Sending and waiting under the same lock stops another thread that also locks
            // krpcObject from sending in between and consuming this call's reply.
            synchronized (krpcObject)
            {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            Hashtable hashtable = new Hashtable();
            // The reply is a run of records, each led by a non-zero marker byte and holding a UTF
            // name and an int level, ended by a zero byte; for example 1,"A",3,0 yields {A=3}, a
            // lone 0 yields an empty table, and a repeated name keeps the last level read.
            while (0 != reader.readByte())
            {
                hashtable.put(reader.readUTF(), new Integer(reader.readInt()));
            }

            return hashtable;
        }
        catch (IOException e)
        {
            throw new ConnectionFailedException(MQTraceServiceProxy.class, "IO_ERROR",
                    "Unable_to_get_all_the_trace_components,IOException_occurred.", e);
        }
        finally
        {
            // Recycling happens only after waitForReply has returned; if getting the writer,
            // sending or waiting fails, neither object is recycled here.
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    public int getLevelForComponent(String component)
            throws IllegalOperationException,
            ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            try
            {
                writer = krpcObject.getRequestWriter();
            }
            catch (Exception e)
            {
                throw new IllegalOperationException(MQTraceServiceProxy.class, "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_object,getLevelForComponent_call_failed_for_component:_",
                        component, e);
            }

            // Code 8204 takes the component name as its single UTF argument, and the reply is one
            // int, the level.
            writer.initializeRequest(8204);
            writer.writeUTF(component);

            synchronized (krpcObject)
            {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }

            // The reply is read after the lock is released, and only this single int is consumed.
            return reader.readInt();
        }
        catch (IOException e)
        {
            throw new ConnectionFailedException(MQTraceServiceProxy.class, "IO_ERROR",
                    "Unable_to_get_the_trace_level_for_component:_", component, e);
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    public void trace(String component, int level)
            throws IllegalOperationException,
            ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            try
            {
                writer = krpcObject.getRequestWriter();
            }
            catch (Exception e)
            {
                throw new IllegalOperationException(MQTraceServiceProxy.class, "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_object,trace_call_failed.", e);
            }

            // Code 8201 sets the level of one component; the component must be written before the
            // level, in that order.
            writer.initializeRequest(8201);

            writer.writeUTF(component);
            writer.writeInt(level);

            synchronized (krpcObject)
            {
                writer.sendRequest();
                // The reply content is never read, but waiting for it means the call returns only
                // after the peer has answered.
                reader = krpcObject.waitForReply();
            }
        }
        catch (IOException e)
        {
            throw new ConnectionFailedException(MQTraceServiceProxy.class, "IO_ERROR",
                    "Unable_to_set_the_trace_level,IOException_occurred.", e);
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    public void trace(int level)
            throws IllegalOperationException,
            ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            try
            {
                writer = krpcObject.getRequestWriter();
            }
            catch (Exception e)
            {
                throw new IllegalOperationException(MQTraceServiceProxy.class, "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_object,trace_call_failed.", e);
            }

            // Code 8202 carries only a level, with no component name.
            writer.initializeRequest(8202);
            writer.writeInt(level);

            synchronized (krpcObject)
            {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        }
        catch (IOException e)
        {
            throw new ConnectionFailedException(MQTraceServiceProxy.class, "IO_ERROR",
                    "Unable_to_set_the_trace_level,IOException_occurred.", e);
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }

    public void saveTraceConfigurations()
            throws IllegalOperationException,
            ConnectionFailedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reader = null;
        try
        {
            try
            {
                writer = krpcObject.getRequestWriter();
            }
            catch (Exception e)
            {
                throw new IllegalOperationException(MQTraceServiceProxy.class, "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_SavetraceConfiguratons_call_failed", e);
            }

            // Code 8210 carries no arguments, and as with the trace setters only the arrival of
            // the reply is awaited.
            writer.initializeRequest(8210);

            synchronized (krpcObject)
            {
                writer.sendRequest();
                reader = krpcObject.waitForReply();
            }
        }
        catch (IOException e)
        {
            // Unlike the other methods, an IOException here is reported under the KERNEL_IO_ERROR
            // code rather than IO_ERROR.
            throw new ConnectionFailedException(MQTraceServiceProxy.class, "KERNEL_IO_ERROR",
                    "Unable_to_Save_the_trace_level_Configuratons,IOException_occurred.", e);
        }
        finally
        {
            if (reader != null)
            {
                writer.recycle();
                reader.recycle();
            }
        }
    }
}
