package pelvibex.jms.runtime.krpc.http;

import HTTPClient.HTTPResponse;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * Reads the reply to a request sent by the paired request writer; the reply bytes come from that
 * request's HTTP response body rather than a socket.
 */
public class HTTPClientReplyReader extends ClientReplyReader implements RtlErrorCodes
{
    private HTTPClientRequestWriter requestWriter;

    public HTTPClientReplyReader(HTTPPelvibexKRPCObject krpcObject,
                                 HTTPClientRequestWriter req,
                                 InputStream inputStream,
                                 Socket sock,
                                 boolean disableCache)
            throws IOException
    {
        super(krpcObject, inputStream, sock,disableCache);
        requestWriter = req;
    }

    /**
     * This method reads a KRPC Reply from a client. It parses the reply
     * into the encoded type and the data
     *
     * @throws IOException                    if data cannot be read or KRPC Header is corrupted
     * @throws ConnectionFailedException
     * @throws ThreadInterruptedException
     * @throws PelvibexException
     */
    public void waitForReply()
            throws ThreadInterruptedException, IOException,
            ConnectionFailedException, PelvibexException
    {
        String err = null;
        HTTPResponse response=null;
        try
        {
            // take the response of the request that was sent
            response = requestWriter.getResponse();
            // The response exists only after sendRequest has run on the same writer, so this
            // reader must follow that call.
            setInputStream(response.getInputStream());
            loadBuffer(false);

            // get the type of the reply
            type = readByte();

            // get the return code and associated data if any
            err = readUTF();
        }catch(InterruptedIOException e)
        {
            // Thread.interrupted clears the interrupt flag; a set flag means the user interrupted
            // the wait, otherwise the read timed out.
            if (Thread.interrupted())
            {
                throw new ThreadInterruptedException(
                        HTTPClientReplyReader.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Waiting_for_reply::User_Thread_Interrupted",
                        Thread.currentThread().getName(), e);
            }
            checkDestroy();

            // we did not get an interrupt, the gateway
            // timed out
            throw new ConnectionFailedException(
                    HTTPClientReplyReader.class,
                    "KERNEL_TIMEOUT_ERROR",
                    "timeout_occurred_during_waitforReply_of_Replyreader::_",
                    new Long(240000), e);

        }catch (IOException e)
        {
            checkDestroy();
            throw e;
        }catch (Exception e)
        {
            checkDestroy();
            throw new IOException(e.toString());

        }
        catch (OutOfMemoryError e)
        {
            throw new ConnectionFailedException(
                                                      HTTPClientReplyReader.class,
                                                      "KERNEL_IO_ERROR",
                                                      "Error_occured_in_read_from_Socket.The_Socket_connection_could_not_be_established_or_corrupted_data_has_been_read_from_the_socket.",
                                                      e);

        }finally
        {
            // The stream is closed here only when no return code arrived; on the error path it
            // stays open because more strings are read below.
            if(err == null || err.length()==0)
            {
                try
                {
                    response.getInputStream().close();
                }catch (Exception e)
                {

                }
            }

        }
        // the return code *was* present
        if  (err != null && err.length() > 0)
        {
            // The literal "Error" becomes a null error code in the exception.
            if (err.equalsIgnoreCase("Error")) {
                err = null;
            }
            // get the exception message if any
            String errStr = readUTF();

            // The literal "Exception in Server" becomes a null message.
            if (errStr.equalsIgnoreCase("Exception in Server"))
            {
                errStr = null;
            }

            // create an exception from the given data
            PelvibexException fe = new PelvibexException(err,
                                                       errStr);

            // get the linked stack trace
            if (krpcObject.getCommunicationVersion() >= 3667)
            {
                fe.setLinkedStackTrace(readUTF());
            }

            // done with this reply reader
            try
            {
                response.getInputStream().close();
            }catch (Exception e)
            {

            }
            // now throw the exception
            throw fe;
        }

    }

}
