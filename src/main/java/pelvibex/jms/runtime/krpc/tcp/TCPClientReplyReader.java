/*
 * Blocks until one reply packet arrives on the socket and reads its header: a type byte, kept in
 * the inherited type field, then an optional exception name. When the server reports an error, the
 * rest of the packet is read and thrown as a PelvibexException. Read failures are sorted by kind:
 * a user interrupt becomes ThreadInterruptedException, and a socket timeout destroys the
 * connection and becomes ConnectionFailedException. Any other IOException is rethrown, and the
 * connection is destroyed first unless a shutdown call is in progress; every remaining failure is
 * wrapped.
 */
package pelvibex.jms.runtime.krpc.tcp;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

public class TCPClientReplyReader
    extends ClientReplyReader implements RtlErrorCodes
{
/**
 * Constructs a new reader for reading reply messages on a socket
 */
    public TCPClientReplyReader(PelvibexKRPCObject krpcObject,
                              InputStream inputStream,
                              Socket socket, boolean singleUseObject)
        throws IOException
    {
        super(krpcObject, inputStream, socket,singleUseObject);
    }

    /**
     * Wait for the message to reply to arrive
     */
    public void waitForReply()
        throws ThreadInterruptedException, ConnectionFailedException, IOException,PelvibexException
    {
        String exception = null;
        try
        {
            loadBuffer();
            type = readByte();

            // newer communication versions prefix the exception string with a null marker byte
            if(krpcObject.getCommunicationVersion()>= 3567)
            {
                // A zero marker byte means no exception name follows, and any other byte means a
                // UTF name follows. Versions below 3567 have no marker and read the name directly.
                boolean isNullString = (readByte() == 0);
                if(isNullString)
                    exception = null;
                else
                    exception = readUTF();
            }
            else
                exception = readUTF();

        }
        catch(InterruptedIOException iEx)
        {
            /** if thread is interrupted by user*/
            if(Thread.interrupted())
            {
                // Thread.interrupted() also clears the thread's interrupt flag, so the interrupt
                // is consumed when it is reported here.
                throw new ThreadInterruptedException(TCPClientReplyReader.class, "USER_THREAD_INTERRUPT_ERROR", "Waiting_for_reply::User_Thread_Interrupted", Thread.currentThread().getName(),iEx);
            }

            // No user interrupt means the read timed out. The configured timeout is fetched only
            // to put it in the error message, and 240000 is used when it cannot be read.
            long timeout = 0;
            try
            {
                timeout = krpcObject.getSoTimeout();
            }
            catch(IOException exp)
            {
                timeout = 240000; //default value
            }
            catch(PelvibexException exp)
            {
                timeout = 240000; //default value
            }

            /** We consider this connection has been terminated irrecoverably. Therefore, disconnect */
            checkDestroy();

            throw new ConnectionFailedException(TCPClientReplyReader.class, "KERNEL_TIMEOUT_ERROR", "timeout_occurred_during_waitforReply_of_Replyreader::_", new Long(timeout), iEx);
        }
        catch (IOException ioe)
        {
            /** Terminate the connection unless a shutdown is in progress */
            if(krpcObject.getIsShutdownCall() == false)
                checkDestroy();
            // During a shutdown call the connection is left alone, but the caller still sees the
            // original IOException.
            throw ioe;
        }
        catch (Exception e)
        {
            checkDestroy();
            // Any other failure, such as a runtime error while parsing, destroys the connection
            // before it is wrapped.
            throw new ConnectionFailedException(("KERNEL_IO_ERROR"),e);
        }

        // A non-null name means the server reported an error. The packet then holds a detail
        // string and, from version 3667, a linked stack trace, which must be read in that order.
        if (exception != null)
        {
            if (exception.equalsIgnoreCase(""))
            {
                // An empty name becomes null, so the thrown exception carries the detail with a
                // null first argument.
                exception=null;
            }
            String detail = readUTF();
            PelvibexException fe = new PelvibexException(exception,detail);

            if(krpcObject.getCommunicationVersion()>= 3667)
                fe.setLinkedStackTrace(readUTF());
            throw fe;
        }
    }
}
