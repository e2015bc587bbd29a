// Stands in for the MQ server's ("kernel's") HTTP listener, which this project does not hold: the
// server half of the client's HTTP transport (runtime.krpc.PelvibexHTTPConnectionHelper,
// runtime.krpc.http.*), which posts every request to /PelvibexMQ.
package pelvibex.jms.ex.krpc;

import pelvibex.jms.common.IPelvibexBuildConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The HTTP requests that come on one client socket. The listener's port serves both transports: a
 * TCP client opens with byte 7, an HTTP client with "POST". Every request is a POST whose body is
 * one exchange: int -1, int 4, int clientVersion for the handshake (answered int 4, int
 * kernelVersion), else int connectionToken, int size, and the request (int code, fields), answered
 * through an ExHTTPChannel. The socket stays open for further requests (HTTP/1.1 keep-alive) until
 * the client closes it or asks for "Connection: close".
 */
class ExHTTPConnection
{
    private final ExConnectionManager m_manager;
    private final DataInputStream m_in;
    private final DataOutputStream m_out;

    ExHTTPConnection(ExConnectionManager manager, InputStream in, DataOutputStream out)
    {
        m_manager = manager;
        m_in = new DataInputStream(in);
        m_out = out;
    }

    /**
     * Whether the client opened with an HTTP request; nothing is consumed.
     */
    static boolean isHTTP(InputStream in) throws IOException
    {
        in.mark(1);
        int first = in.read();
        in.reset();
        return first == 'P';
    }

    /**
     * Answers requests until the client closes the socket.
     */
    void serve() throws IOException
    {
        String requestLine;
        while ((requestLine = readLine()) != null)
        {
            if (requestLine.length() == 0)
                continue;
            boolean close = requestLine.endsWith("HTTP/1.0");
            int length = 0;
            String header;
            while ((header = readLine()) != null && header.length() > 0)
            {
                int colon = header.indexOf(':');
                if (colon < 0)
                    continue;
                String name = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(value);
                else if (name.equalsIgnoreCase("Connection"))
                    close = value.equalsIgnoreCase("close");
            }
            if (header == null)
                return;
            byte[] body = new byte[length];
            m_in.readFully(body);
            if (requestLine.startsWith("POST "))
                writeResponse("200 OK", answer(body));
            else
                writeResponse("405 Method Not Allowed", new byte[0]);
            if (close)
                return;
        }
    }

    /**
     * The reply body to one POST body.
     */
    private byte[] answer(byte[] body) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int token = in.readInt();
        int size = in.readInt();
        if (token == -1)
        {
            // The client's version is not kept: no later request says which handshake it
            // followed, so requests are read at the server's version (the client's, when it is
            // of this build).
            ByteArrayOutputStream reply = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(reply);
            out.writeInt(4);
            out.writeInt(IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
            return reply.toByteArray();
        }
        byte[] request = new byte[size];
        in.readFully(request);
        return new ExHTTPChannel(m_manager).serve(token, request);
    }

    private void writeResponse(String status, byte[] body) throws IOException
    {
        m_out.writeBytes("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n");
        m_out.write(body);
        m_out.flush();
    }

    /**
     * One header line without CR LF, or null at the end of the stream.
     */
    private String readLine() throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = m_in.read()) != '\n')
        {
            if (c < 0)
                return line.length() == 0 ? null : line.toString();
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
