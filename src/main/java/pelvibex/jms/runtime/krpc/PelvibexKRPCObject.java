package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.PelvibexException;

import java.io.IOException;

/**
 * Base of the transport-specific connection objects. Helpers build it by reflection with the
 * no-arg constructor, then call setInitConfig, disableReaderCache, setCommunicationVersion and
 * finally initialize, in that order.
 */
public abstract class PelvibexKRPCObject
{

  /**
   * The connection helper responsible for establishing this connection
   */
  protected PelvibexConnectionHelper helper                         = null;

  /**
   * Is this a slave or a client connection
   */
  protected boolean  connectionType;

  /**
   * this is set when close is called, causing all subsequent readers/writer
   * operations to be dropped
   */
  protected boolean shutdown                                       = false;

  /**
   * the communication protocol version negotiated during handshake
   */
  protected int              cpv                             = 2246;

  /**
   * Connection token returned by the kernel
   */
  protected int              connToken;

  /**
   * Flag indicating whether to use a cache for client reader and writer;
   * default:  not cached
   */
  protected boolean          isReaderCacheDisabled           = false;

  /**
   *  variable indicating whether to use single socket for sending and receiving
   */
  protected boolean useSingleSocketForSendReceive;

  /**
   * Only stored and returned here; the subclasses decide what it affects.
   */
  protected boolean isShutdownCall = false;
  /**
   * The listener for network related exceptional conditions
   */
  protected IKRPCExceptionListener krpcExceptionListener;


  /**
   * Returns the connection token
   * @return connection token
   */
  public int getConnectionToken() { return connToken; }

  /**
   * Returns whether the KRPC is closed.
   * @return true if stale/shutdown, false otherwise
   */
  public boolean isClosed() { return shutdown;}

  /**
  * Returns the connection type
  * @return the connection type of the helper, or null if no helper is set
  */
 public String getConnectionType()
 {
	 // Returns null until setInitConfig has supplied a helper.
	 if(null !=helper)
		 return helper.getConnectionType();
	 else
		 return null;
 }


  /**
   * Returns the communication protocol version .
   * @return cpv, communication protocol version
   */
  public int getCommunicationVersion() { return cpv;}

  /**
   * Returns if the connection is client or slave
   * @return the type of connection, true for clients, false for slaves .
   */
  public boolean getConnType(){ return connectionType;}

  /**
   * Returns socket timeout in XA mode.
   */
  public int getXASocketTimeOut()
  {
	  // Unlike getConnectionType, there is no null check here, so calling this before
	  // setInitConfig throws NullPointerException.
	  return helper.getXASocketTimeout();
  }


  /**
   * Returns a ClientRequestWriter for writing requests
   * @return a clientRequestWriter
   * @throws IOException
   */
  public abstract ClientRequestWriter getRequestWriter() throws IOException;


  /**
   * Returns a ClientRequestWriter for writing requests
   * @return a clientRequestWriter
   * @throws IOException
   */
  public abstract ClientRequestWriter getRequestWriter(int token) throws IOException;

  /**
   * Returns a ClientReplyReader for reading replies
   * @return a ClientReplyReader
   * @throws IOException
   */
  public abstract ClientReplyReader getReplyReader() throws IOException;

  /**
   * Gets timeout value for socket
   * @return the socket timeout
   */
  public abstract int getSoTimeout() throws PelvibexException,IOException;

  public abstract String getCurrentConnectURL() ;

  public boolean getIsShutdownCall(){ return isShutdownCall;}

  /**
   * Sets the ConnectionToken returned by Kernel.
   * @param connToken
   */
  public void setConnectionToken(int connToken)
  {
    // Stored as given; nothing here checks the value.
    this.connToken = connToken;
  }

  /**
   * Sets Initial config specified by the user.
   * @param helper
   * @throws IOException
   * @throws PelvibexException
   */
  public void  setInitConfig(PelvibexConnectionHelper helper) throws IOException,PelvibexException
  {
    // Must be called before initialize(), since the subclasses get their socket parameters through
    // this helper.
    this.helper = helper;
  }

  /**
   * Sets the communication protocol version negotiated during initial handshake.
   * @param cpv
   */
  public void setCommunicationVersion(int cpv)
  {
    // The HTTP helper passes the lower of the kernel and client versions here, or BUILD_NO when
    // the handshake is disabled. It overwrites the default before initialize().
    this.cpv = cpv;
  }

  /**
   * Sets whether the connection is client or slave
   * @param connType
   */
  public void setConnType(boolean connType)
  {
    this.connectionType = connType;
  }

  /**
   * Sets Timeout for the Socket.
   * @param msecs
   * @throws PelvibexException
   * @throws IOException
   */
  public abstract void setSoTimeout(int msecs) throws PelvibexException,IOException;

  /**
     * Enables/Disables Nagles Algorithm
     * @param enable
     * @throws IOException
     */
    public abstract void setNaglesAlgorithmBit(boolean enable) throws IOException;

  /**
   * Sets the KRPC Exception Listener
   * @param excListener   The Exception Listener.
   */
  public void setKRPCExceptionListener(IKRPCExceptionListener excListener){ krpcExceptionListener = excListener;}

  /**
   * Sets flag to use the same socket to send and receive messages.
   * @param useSingleSocket
   */
  public void setUseSingleSocketForSendReceive(boolean useSingleSocket){ useSingleSocketForSendReceive = useSingleSocket;}

  /**
   * Plain setter; see getIsShutdownCall.
   */
  public void setIsShutdownCall(boolean isSht){ isShutdownCall = isSht;}

  /**
   * Sets up the KRPCObject for further use.
   * @throws IOException
   * @throws PelvibexException
   */
  public abstract void initialize() throws IOException,PelvibexException;

  /**
   * Closes the KRPCObject.
   * @throws IOException
   */
  public abstract void close() throws IOException;

  /**
   * Recycles the reader after consuming a message from it.
   * @param reader
   */
  public abstract void recycle(ClientReplyReader reader);

  /**
   * Recycles the writer after sending request to kernel.
   * @param writer
   */
  public abstract void recycle(ClientRequestWriter writer);

  /**
   * Returns msg reader due to async messages pending with the kernel.
   *
   * @return a reader holding the pending messages
   */
  public abstract ClientReplyReader waitForMessages()throws PelvibexException,IOException;

  /**
   * Returns ClientReplyReader to ping the local MOM/Kernel.
   *
   * @return {@link ClientReplyReader} The Reader for ping reply.
   */
  public abstract ClientReplyReader waitForPing(int heartBeat)throws PelvibexException, IOException;
  /**
   * Returns the reply reader as soon as a reply request reader is available on one of the stream.
   *
   * @return	A {@link ClientReplyReader} containing a reply.
   */
  public abstract ClientReplyReader waitForReply()throws PelvibexException,IOException;

  public abstract ClientReplyReader waitForReply(int soTimeOut) throws PelvibexException, IOException;

  /**
   * Checks for the running state of the reader threads.
   */
  public abstract void checkReaderThread();

  /**
   * Disable use of cache of client reader and writer; default: no cached.
   * @param isCacheDisabled
   */
  public void disableReaderCache(boolean isCacheDisabled){ isReaderCacheDisabled = isCacheDisabled;}

}
