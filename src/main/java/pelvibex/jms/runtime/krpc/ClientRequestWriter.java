package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.OptByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstarct class for writing Request to the Data Out put stream, the concrete class has to provide
 * the initialization and sendRequest(), Also will sequentially write the data into the Data output stream
 */
public abstract class ClientRequestWriter extends OptByteArrayOutputStream{
    //Output stream to write on
    protected DataOutputStream output = null;
    protected PelvibexKRPCObject krpcObject;


    /**
     * Request bytes collect in this buffer, starting with 32 bytes of capacity, and go out through
     * the DataOutputStream.
     */
    public ClientRequestWriter(PelvibexKRPCObject krpcObject, OutputStream out)
    {
        super(32);
        // DataOutputStream writes multi-byte values in big-endian order.
        output = new DataOutputStream(out);
        this.krpcObject = krpcObject;
    }

    public ClientRequestWriter(PelvibexKRPCObject krpcObject, OutputStream out, int size)
    {
        super(size);
        output = new DataOutputStream(out);
        this.krpcObject = krpcObject;
    }

    public int getVersion()
    {
        return krpcObject.getCommunicationVersion();
    }

    public int getSize()
    {
        // Bytes buffered so far for the current request.
        return size();
    }

//Writes Initializing fields on to the request
    public abstract void initializeRequest(int methodId) throws PelvibexException;

//Marshals all the arguments for the request into data stream and then sends it out on to the
//Opened socket
    public abstract void sendRequest() throws IOException;
   
    /**
     * Only hands this writer back to krpcObject; this method clears nothing itself.
     */
    public void recycle()
    {
        krpcObject.recycle(this);
    }
}
