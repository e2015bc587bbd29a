package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.util.ConnectionHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/* This Socket helper class uses socket options set for the
 * scenario where client is requesting connection from server.
 *
 */
public class TCPSocketHelper//Requires JDK 1.4 or later
{
	/**
	 * Buffer sizes are set before bind and connect, because the receive window is agreed when the
	 * connection opens. A windowSize of 0 or less keeps platform defaults, and a timeout of 0
	 * waits without limit.
	 */
	Socket createSocket (String host,int port,int windowSize, int timeout)throws IOException

	{

		Socket sock = new Socket();
		if(windowSize > 0)
		{
			sock.setSendBufferSize(windowSize);
			sock.setReceiveBufferSize(windowSize);
		}

		/* bind(InetSocketAddress(0)) allows us to specify the TCPWindow size */
		try
		{
			sock.bind(new InetSocketAddress(0));

			/* specify connection timeout */
			sock.connect(new InetSocketAddress(host,port),timeout);
		}
		catch(IOException e)
		{
			ConnectionHelper.closeSocket(sock, timeout);
			throw e;
		}

		// The printed sizes can differ from windowSize, since the platform may adjust them.
		if(TRACE.Connection > 1)
		{
                  System.out.println(FMQI18Nutil.getL10NMsg(TCPSocketHelper.class,"TCP_Window_Details"));
		  System.out.println("===================");
		  System.out.print(FMQI18Nutil.getL10NMsg(TCPSocketHelper.class,"Send_Buffer_Size::_",new Integer(sock.getSendBufferSize())));
		  System.out.println(FMQI18Nutil.getL10NMsg(TCPSocketHelper.class,"_,Receive_Buffer_Size::_",new Integer(sock.getReceiveBufferSize())));

		}

		return sock;
	}

}
