package pelvibex.jms.runtime.krpc.http;

import HTTPClient.HTTPConnections;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends each KRPC request as one HTTP POST whose body is the connection token, the payload size,
 * then the payload.
 */
public class HTTPClientRequestWriter extends ClientRequestWriter implements
        RtlErrorCodes
{
    private HttpOutputStream outputStream;
    private HTTPConnections connections;
    private HTTPResponse response;

    public  HTTPClientRequestWriter(HTTPPelvibexKRPCObject krpcObject,
            HTTPConnections connection, HttpOutputStream outPutStream)
    {
        super(krpcObject,outPutStream);
        this.outputStream = outPutStream;
        this.connections = connection;
    }

    public HTTPClientRequestWriter(HTTPPelvibexKRPCObject krpcObject,
            HTTPConnections connection, HttpOutputStream outputStream,
            int initialSize)
    {
        super(krpcObject,outputStream,initialSize);
        this.outputStream = outputStream;
        this.connections = connection;
    }

    public HTTPResponse getResponse()
    {
        return response;
    }

    @Override
    public void sendRequest() throws IOException
    {
        try
        {
            // The size is taken before anything else is written, so it counts only the buffered
            // payload.
            int size = size();

            // With an HttpOutputStream, Post returns at once and the body is streamed afterwards;
            // the response is read later by the reply reader.
            response = connections.Post("/PelvibexMQ", outputStream);
            // The header and payload are assembled in memory so they reach the HTTP stream in a
            // single write.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            // write the connection token and actual message sequence
            os.writeInt(krpcObject.getConnectionToken());
            os.writeInt(size);
            writeTo(os);
            bos.writeTo(outputStream);
            // Closing the stream ends the request body.
            outputStream.close();

        }catch(IOException e)
        {
            throw e;
        }catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * This method initializes the RequestWriter so as to be able to start
     * writing information into it. It treats the given int as a service id
     *
     * @param serviceId the data that is to be sent
     *
     * @throws PelvibexException
     */
    public void initializeRequest(int serviceId) throws PelvibexException
    {
        try
        {
            // reset the buffer
            reset();

            // write the service id
            writeInt(serviceId);
        }
        // writing the service ID failed
        catch (Exception e)
        {
            throw new IOOperationFailureException(HTTPClientRequestWriter.class, "SERVICE_ID_WRITE_FAILURE",
                    "Unable_to_initialize_Request_for_service_ID::_", new Integer(serviceId), e);
        }
    }
}
