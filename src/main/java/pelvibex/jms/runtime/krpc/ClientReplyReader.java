package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.PelvibexReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reader for one reply; waitForReply comes from subclasses, and type reports SUCCESS or FAILURE.
 */
public abstract class ClientReplyReader extends PelvibexReader{
    public static final byte SUCCESS = 0;
    public static final byte FAILURE = 1;
    protected byte type = SUCCESS;

    protected Socket socket;

    protected PelvibexKRPCObject krpcObject;

    protected IKRPCExceptionListener krpcExceptionListener;

    /**
     * Constructor: 
     * @param init Data Input Stream
     * @param socket 
     * @param reuse Will the client be waiting for Reader from the Server
     * @throws IOException 
     */
    public ClientReplyReader(PelvibexKRPCObject krpcObject, InputStream init, Socket socket, boolean reuse) throws IOException
    {
        super(init, 999, reuse);
        this.socket = socket;
        this.krpcObject = krpcObject;
    }

    /**
     * Returns the kind of reply obtained - SUCCESS or FAILURE
     * @return byte
     */
    public byte getType()
    {
        return type;
    }

    /**
     * Returns the communication version of the KRPC object
     * @return int
     */
    public int getVersion()
    {
        // The version comes from the owning KRPC object, not from the reply stream.
        return krpcObject.getCommunicationVersion();
    }

    public abstract void waitForReply() throws PelvibexException, IOException;  

    public void setKRPCExceptionListener(IKRPCExceptionListener krpcExceptionListener) {
        this.krpcExceptionListener = krpcExceptionListener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    protected void checkDestroy(){
        if(krpcExceptionListener!=null){
            krpcExceptionListener.onDestroy();
        }
    }

    public void recycle()
    {
        // Reset before handing the reader back to krpcObject, so a reused reader does not report
        // an earlier FAILURE.
        type = SUCCESS;
        krpcObject.recycle(this);
    }
}
