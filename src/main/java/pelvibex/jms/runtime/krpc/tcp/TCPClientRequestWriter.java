/*
 * Builds and sends one request frame over a TCP output stream. initializeRequest resets the buffer
 * and writes the marker int and the service ID, and the caller appends the payload afterwards.
 * sendRequest must come last, because it patches the length into index 0 and then writes the whole
 * buffer out.
 */
package pelvibex.jms.runtime.krpc.tcp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;

import java.io.IOException;
import java.io.OutputStream;

public class TCPClientRequestWriter 
    extends ClientRequestWriter implements RtlErrorCodes
{
    /**
     * Written as the first int of every request by initializeRequest, and never changed in this
     * class.
     */
    private int requestMarker=999;

    public TCPClientRequestWriter(PelvibexKRPCObject krpcObject, OutputStream os)
    {
        super(krpcObject, os);
    }
    
    public TCPClientRequestWriter(PelvibexKRPCObject krpcObject, OutputStream os, int requestType)
    {
        super(krpcObject, os, requestType);
    }
    
    /**
     * Sends the request to the server
     * @throws IOException
     */
    public void sendRequest() throws IOException
    {
        try
        {
            // Stores the length size()-4 in the header placeholder at index 0 just before the
            // buffer is sent. Non-I/O failures are rethrown as IOException.
            updateValueAtIndex(size()-4, 0);
            // The length is computed from the full buffer; for example, a 24-byte buffer stores
            // 20.
            writeTo(output);
        }
        catch (IOException  ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
           // Only the text from toString is kept, so the original exception is not attached as a
           // cause.
           throw new IOException(e.toString());
        }
    }

    public void initializeRequest(int serviceID) throws PelvibexException
    {
        try
        {
            resetStream();
            writeInt(requestMarker);
            writeInt(serviceID);
        }
        catch(Exception ex)
        {
            // Any failure while writing the header, whether I/O or not, is reported with the
            // service ID that was being written.
            throw new IOOperationFailureException(TCPClientRequestWriter.class, "SERVICE_ID_WRITE_FAILURE","Unable_to_initialize_Request_for_service_ID::_",new Integer(serviceID),ex);
        }
    }
}
