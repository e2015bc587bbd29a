/*
 * Writes a ServerMetaData with its transport protocol, security protocol and security manager set,
 * using toStream at minor version 3260, then reads the bytes into a new instance with fromStream
 * and checks that all three values come back.
 */
package pelvibex.jms.md;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ServerMetaDataTest
{
    /** The legacy layout (minor version 3260 and below) carries the three protocol fields. */
    @Test
    public void legacyLayoutKeepsProtocolFields() throws Exception
    {
        ServerMetaData sent = new ServerMetaData();
        sent.setTransportProtocol("TCP");
        sent.setSecurityProtocol("SSL");
        sent.setSecurityManager("a.b.Manager");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sent.toStream(new DataOutputStream(bytes), 3260);

        // A fresh instance is used so the asserted values can only come from the stream.
        ServerMetaData got = new ServerMetaData();
        got.fromStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("TCP", got.getTransportProtocol());
        assertEquals("SSL", got.getSecurityProtocol());
        assertEquals("a.b.Manager", got.getSecurityManager());
    }
}
