/*
 * Client-side proxy that fetches broker log text and log-file counts by sending one request per
 * call over the shared krpcObject and decoding the reply. Each method follows the same path: get a
 * request writer, start the request with an operation code, write the arguments, then send and
 * wait for the reply while holding the krpcObject lock, and decode the reply. Log-text replies are
 * a count followed by that many UTF strings, which are joined in order. Count replies are a single
 * int. Interrupted I/O and other I/O failures become ThreadInterruptedException or
 * ConnectionFailedException.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.ILogAdminService;

import java.io.IOException;
import java.io.InterruptedIOException;

class MQLogServiceProxy implements ILogAdminService, RtlErrorCodes
{
	/**
	 * Shared channel for every call, and also the monitor that pairs each sendRequest with its own
	 * waitForReply.
	 */
	private final PelvibexKRPCObject krpcObject;

	/**
	 * No null check here; a null krpcObject makes getRequestWriter throw, and the broad catch in
	 * each method turns that into IllegalOperationException.
	 */
	MQLogServiceProxy(PelvibexKRPCObject krpcObject)
	{
		this.krpcObject = krpcObject;
	}


	/**
	 * Fetches output-log file fileNo with no provider name and rebuilds its text from the chunked
	 * reply.
	 */
	public String getOutLogString(int fileNo) throws IllegalOperationException,
			ThreadInterruptedException, ConnectionFailedException,
			PelvibexException
	{
		ClientRequestWriter	clientRequest	= null;
		ClientReplyReader	clientReply	= null;

		try
		{
			try
			{
			// Any exception from getRequestWriter, checked or unchecked, is rethrown as
			// IllegalOperationException; clientReply is still null then, so the finally block
			// recycles nothing.
			clientRequest	= krpcObject.getRequestWriter();
			}
			catch(Exception e)
			{
				throw new IllegalOperationException(
																MQLogServiceProxy.class,
																"UNBOUND_CONTEXT_ERROR",
																"Failed_to_get_requestWriter_object,getOutLogString_call_failed_for_fileNo:_",
																new Integer(fileNo),
																e);
			}

			// The operation code must be set before any argument is written, because the reply
			// decoding below depends on which operation the server runs.
			clientRequest.initializeRequest(
											8205);
			
			clientRequest.writeInt(fileNo);

			// Sending and waiting are done under one lock so that a second thread using the same
			// krpcObject cannot send between them and take this thread's reply.
			synchronized (krpcObject)
			{
				clientRequest.sendRequest();
				clientReply = krpcObject.waitForReply();
			}
			// The reply starts with the number of UTF chunks that follow; a count of zero or less
			// skips the loop and returns "".
			int nread = clientReply.readInt();
			String toreturn = "";
			// Example: count 3 with chunks "ab", "cd", "e" gives "abcde"; chunks are joined in the
			// order they arrive.
			for(int i=0;i<nread;i++)
			{
				String part = clientReply.readUTF();
				toreturn = toreturn + part ;
			}
					
			// The return value is fully built before the finally block recycles the reader, so
			// recycling cannot change it.
			return toreturn;
		}
		catch (InterruptedIOException irex)
		{
			// Thread.interrupted() also clears the interrupt flag, so the flag is consumed when it
			// is turned into ThreadInterruptedException.
			if (Thread.interrupted())
			{
				throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
														"USER_THREAD_INTERRUPT_ERROR",
														"Unable_to_getOutLogString;_Thread_interrupted::_",
														Thread.currentThread().getName(),
														irex);
			}
			// An InterruptedIOException while the thread is not interrupted is reported as a
			// connection failure instead.
			throw	new ConnectionFailedException(MQLogServiceProxy.class,
												"KERNEL_IO_ERROR",
												"InterruptedIOException::Unable_to_getOutLogString",
												irex);
		}
		catch (IOException ioex)
		{
			// This catch must come after the InterruptedIOException catch; that class is a
			// subclass of IOException, and Java rejects the subclass catch when it comes second.
			throw	new ConnectionFailedException(MQLogServiceProxy.class,
												"IO_ERROR",
												"Failed_to_getOutLogString_for_fileNo:_",
												new Integer(fileNo),
												ioex);
		}
		finally
		{
			// Both objects are recycled only when a reply was received; if getRequestWriter,
			// sendRequest or waitForReply throws, this block does nothing.
			if (clientReply != null)
			{
				// The writer is recycled together with the reader here, after the reply has been
				// read.
				clientRequest.recycle();
				clientReply.recycle();
			}
		}
	} // end of method getoutlogstring



	/**
	 * Same as the single-argument form, but the request names the provider by writing provname
	 * before fileNo and uses its own operation code.
	 */
	public String getOutLogString(String provname,int fileNo) throws IllegalOperationException,  ThreadInterruptedException, ConnectionFailedException,PelvibexException
	{
			ClientRequestWriter	clientRequest	= null;
			ClientReplyReader	clientReply	= null;

			try
			{
				try
				{
				clientRequest	= krpcObject.getRequestWriter();
				}
				catch(Exception e)
				{
					throw new IllegalOperationException(
																	MQLogServiceProxy.class,
																	"UNBOUND_CONTEXT_ERROR",
																	"Failed_to_get_requestWriter_object,getOutLogString_call_failed_for_fileNo:_",
																	new Integer(fileNo),
																	e);
				}

				clientRequest.initializeRequest(
												8213);
				
				// The argument order provname then fileNo is part of the request format and must
				// match what the server reads.
				clientRequest.writeUTF(provname);
				clientRequest.writeInt(fileNo);

				synchronized (krpcObject)
				{
					clientRequest.sendRequest();
					clientReply = krpcObject.waitForReply();
				}
				// Same chunked decoding as the other log-text methods: a count, then that many UTF
				// strings joined in order.
				int nread = clientReply.readInt();
				String toreturn = "";
				for(int i=0;i<nread;i++)
				{
					String part = clientReply.readUTF();
					toreturn = toreturn + part ;
				}
						
				return toreturn;
			}
			catch (InterruptedIOException irex)
			{
				if (Thread.interrupted())
				{
					throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
															"USER_THREAD_INTERRUPT_ERROR",
															"Unable_to_getOutLogString;_Thread_interrupted::_",
															Thread.currentThread().getName(),
															irex);
				}
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"KERNEL_IO_ERROR",
													"InterruptedIOException::Unable_to_getOutLogString",
													irex);
			}
			catch (IOException ioex)
			{
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"IO_ERROR",
													"Failed_to_getOutLogString_for_fileNo:_",
													new Integer(fileNo),
													ioex);
			}
			finally
			{
				if (clientReply != null)
				{
					clientRequest.recycle();
					clientReply.recycle();
				}
			}
	}


	/**
	 * Fetches a slice of the provider's output log; startLine and noOfLines are sent unchecked, so
	 * any range checking is left to the server.
	 */
	public String getOutLogString(String provname,int fileNo, int startLine, int noOfLines) throws IllegalOperationException,  ThreadInterruptedException, ConnectionFailedException,PelvibexException
	{
				ClientRequestWriter	clientRequest	= null;
				ClientReplyReader	clientReply	= null;

				try
				{
					try
					{
					clientRequest	= krpcObject.getRequestWriter();
					}
					catch(Exception e)
					{
						throw new IllegalOperationException(
																		MQLogServiceProxy.class,
																		"UNBOUND_CONTEXT_ERROR",
																		"Failed_to_get_requestWriter_object,getOutLogString_call_failed_for_fileNo:_",
																		new Integer(fileNo),
																		e);
					}

					clientRequest.initializeRequest(
													8214);
					
					// The request is written in the order provname, fileNo, startLine, noOfLines.
					clientRequest.writeUTF(provname);
					clientRequest.writeInt(fileNo);
					clientRequest.writeInt(startLine);
					clientRequest.writeInt(noOfLines);

					synchronized (krpcObject)
					{
						clientRequest.sendRequest();
						clientReply = krpcObject.waitForReply();
					}
					// Whatever lines the server returns come back in chunks and are joined exactly
					// as in the whole-file variants.
					int nread = clientReply.readInt();
					String toreturn = "";
					for(int i=0;i<nread;i++)
					{
						String part = clientReply.readUTF();
						toreturn = toreturn + part ;
					}
							
					return toreturn;
				}
				catch (InterruptedIOException irex)
				{
					if (Thread.interrupted())
					{
						throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
																"USER_THREAD_INTERRUPT_ERROR",
																"Unable_to_getOutLogString;_Thread_interrupted::_",
																Thread.currentThread().getName(),
																irex);
					}
					throw	new ConnectionFailedException(MQLogServiceProxy.class,
														"KERNEL_IO_ERROR",
														"InterruptedIOException::Unable_to_getOutLogString",
														irex);
				}
				catch (IOException ioex)
				{
					throw	new ConnectionFailedException(MQLogServiceProxy.class,
														"IO_ERROR",
														"Failed_to_getOutLogString_for_fileNo:_",
														new Integer(fileNo),
														ioex);
				}
				finally
				{
					if (clientReply != null)
					{
						clientRequest.recycle();
						clientReply.recycle();
					}
				}
	} // end of method getoutlogstring



	/**
	 * Error-log counterpart of the two-argument output-log fetch: same request layout and chunked
	 * reply, with a different operation code.
	 */
	public String getErrorLogString(String provname,int fileNo) throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
	{
						ClientRequestWriter	clientRequest	= null;
						ClientReplyReader	clientReply	= null;

						try
						{
							try
							{
							clientRequest	= krpcObject.getRequestWriter();
							}
							catch(Exception e)
							{
								throw new IllegalOperationException(
																				MQLogServiceProxy.class,
																				"UNBOUND_CONTEXT_ERROR",
																				"Failed_to_get_requestWriter_object,getErrLogString_call_failed_for_fileNo:_",
																				new Integer(fileNo),
																				e);
							}

							clientRequest.initializeRequest(
															8215);
							
							// provname is written with writeUTF before the int argument, as in the
							// other provider-scoped requests.
							clientRequest.writeUTF(provname);
							clientRequest.writeInt(fileNo);

							synchronized (krpcObject)
							{
								clientRequest.sendRequest();
								clientReply = krpcObject.waitForReply();
							}
							int nread = clientReply.readInt();
							String toreturn = "";
							for(int i=0;i<nread;i++)
							{
								String part = clientReply.readUTF();
								toreturn = toreturn + part ;
							}
									
							return toreturn;
						}
						catch (InterruptedIOException irex)
						{
							if (Thread.interrupted())
							{
								throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
																		"USER_THREAD_INTERRUPT_ERROR",
																		"Unable_to_getErrLogString;_Thread_interrupted::_",
																		Thread.currentThread().getName(),
																		irex);
							}
							throw	new ConnectionFailedException(MQLogServiceProxy.class,
																"KERNEL_IO_ERROR",
																"InterruptedIOException::Unable_to_getErrLogString",
																irex);
						}
						catch (IOException ioex)
						{
							throw	new ConnectionFailedException(MQLogServiceProxy.class,
																"IO_ERROR",
																"Failed_to_getErrLogString_for_fileNo:_",
																new Integer(fileNo),
																ioex);
						}
						finally
						{
							if (clientReply != null)
							{
								clientRequest.recycle();
								clientReply.recycle();
							}
						}

	}
	/**
	 * Error-log slice fetch; its layout matches the output-log slice request with four arguments.
	 */
	public String getErrorLogString(String provname,int fileNo, int startLine, int noOfLines) throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
	{
							ClientRequestWriter	clientRequest	= null;
							ClientReplyReader	clientReply	= null;

							try
							{
								try
								{
								clientRequest	= krpcObject.getRequestWriter();
								}
								catch(Exception e)
								{
									throw new IllegalOperationException(
																					MQLogServiceProxy.class,
																					"UNBOUND_CONTEXT_ERROR",
																					"Failed_to_get_requestWriter_object,getErrLogString_call_failed_for_fileNo:_",
																					new Integer(fileNo),
																					e);
								}

								clientRequest.initializeRequest(
																8216);
								
								clientRequest.writeUTF(provname);
								clientRequest.writeInt(fileNo);
								// startLine and noOfLines follow fileNo in the request in this
								// order.
								clientRequest.writeInt(startLine);
								clientRequest.writeInt(noOfLines);

								synchronized (krpcObject)
								{
									clientRequest.sendRequest();
									clientReply = krpcObject.waitForReply();
								}
								int nread = clientReply.readInt();
								String toreturn = "";
								for(int i=0;i<nread;i++)
								{
									String part = clientReply.readUTF();
									toreturn = toreturn + part ;
								}
										
								return toreturn;
							}
							catch (InterruptedIOException irex)
							{
								if (Thread.interrupted())
								{
									throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
																			"USER_THREAD_INTERRUPT_ERROR",
																			"Unable_to_getErrLogString;_Thread_interrupted::_",
																			Thread.currentThread().getName(),
																			irex);
								}
								throw	new ConnectionFailedException(MQLogServiceProxy.class,
																	"KERNEL_IO_ERROR",
																	"InterruptedIOException::Unable_to_getErrLogString",
																	irex);
							}
							catch (IOException ioex)
							{
								throw	new ConnectionFailedException(MQLogServiceProxy.class,
																	"IO_ERROR",
																	"Failed_to_getErrLogString_for_fileNo:_",
																	new Integer(fileNo),
																	ioex);
							}
							finally
							{
								if (clientReply != null)
								{
									clientRequest.recycle();
									clientReply.recycle();
								}
							}

	}
	/**
	 * Unlike the other log-text methods, this reply is decoded as one UTF string with no leading
	 * count.
	 */
	public String getErrorLogString(int fileNo) throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
	{
		ClientRequestWriter	clientRequest	= null;
		ClientReplyReader	clientReply	= null;

		try
		{
			try
			{
			clientRequest	= krpcObject.getRequestWriter();
			}
			catch(Exception e)
			{
				throw new IllegalOperationException(
																MQLogServiceProxy.class,
																"UNBOUND_CONTEXT_ERROR",
																"Failed_to_get_requestWriter_object,getErrLogString_call_failed_for_fileNo:_",
																new Integer(fileNo),
																e);
			}

			clientRequest.initializeRequest(
											8211);
			
			clientRequest.writeInt(fileNo);

			synchronized (krpcObject)
			{
				clientRequest.sendRequest();
				clientReply = krpcObject.waitForReply();
			}
					
			// The whole reply text is read with a single readUTF, so the result is exactly that
			// one string.
			return clientReply.readUTF();
		}
		catch (InterruptedIOException irex)
		{
			if (Thread.interrupted())
			{
				throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
														"USER_THREAD_INTERRUPT_ERROR",
														"Unable_to_getErrLogString;_Thread_interrupted::_",
														Thread.currentThread().getName(),
														irex);
			}
			throw	new ConnectionFailedException(MQLogServiceProxy.class,
												"KERNEL_IO_ERROR",
												"InterruptedIOException::Unable_to_getErrLogString",
												irex);
		}
		catch (IOException ioex)
		{
			throw	new ConnectionFailedException(MQLogServiceProxy.class,
												"IO_ERROR",
												"Failed_to_getErrLogString_for_fileNo:_",
												new Integer(fileNo),
												ioex);
		}
		finally
		{
			if (clientReply != null)
			{
				clientRequest.recycle();
				clientReply.recycle();
			}
		}
	}

	/**
	 * Asks for a file count; the request has no arguments, and the reply is a single int.
	 */
	public int getNoOfFiles() throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
	{
		ClientRequestWriter	clientRequest	= null;
		ClientReplyReader	clientReply	= null;

		try
		{
			try
			{
				clientRequest	= krpcObject.getRequestWriter();
			}
			catch(Exception e)
			{
				throw new IllegalOperationException(MQLogServiceProxy.class,
																"UNBOUND_CONTEXT_ERROR",
																"Failed_to_get_requestWriter_object,getNoOfFiles_call_failed",
																e);
					
			}

			// Only the operation code is set before sending, because the request carries no
			// payload.
			clientRequest.initializeRequest(8212);
			// no values to be written of get nooffiles.

			synchronized (krpcObject)
			{
				clientRequest.sendRequest();
				clientReply= krpcObject.waitForReply();
			}
					
			// The int is read before the finally block recycles the reader.
			return clientReply.readInt();
		}
		catch (InterruptedIOException irex)
		{
			if (Thread.interrupted())
			{
				throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
														"USER_THREAD_INTERRUPT_ERROR",
														"Unable_to_get_No_of_files;_Thread_interrupted::_",
														Thread.currentThread().getName(),
														irex);
			}
			throw	new ConnectionFailedException(MQLogServiceProxy.class,
												"KERNEL_IO_ERROR",
												"InterruptedIOException::Unable_to_get_No_of_files",
												irex);
		}
		catch (IOException ioex)
		{
			throw	new ConnectionFailedException(MQLogServiceProxy.class,
												"IO_ERROR",
												"Failed_to_NoOf_Log_Files,_IOException_occurred.",
												ioex);
		}
		finally
		{
			if (clientReply != null)
			{
				clientRequest.recycle();
				clientReply.recycle();
			}
		}


	}

		/**
		 * Same request shape as getNoOfFiles, with the output-file count's own operation code and
		 * an int reply.
		 */
		public int getNoOfOutFiles() throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
		{
			ClientRequestWriter	clientRequest	= null;
			ClientReplyReader	clientReply	= null;

			try
			{
				try
				{
					clientRequest	= krpcObject.getRequestWriter();
				}
				catch(Exception e)
				{
					throw new IllegalOperationException(MQLogServiceProxy.class,
																	"UNBOUND_CONTEXT_ERROR",
																	"Failed_to_get_requestWriter_object,getNoOfOutFiles_call_failed",
																	e);
						
				}

				// Only the operation code goes into this request.
				clientRequest.initializeRequest(8217);
				// no values to be written of get nooffiles.

				synchronized (krpcObject)
				{
					clientRequest.sendRequest();
					clientReply= krpcObject.waitForReply();
				}
						
				return clientReply.readInt();
			}
			catch (InterruptedIOException irex)
			{
				if (Thread.interrupted())
				{
					throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
															"USER_THREAD_INTERRUPT_ERROR",
															"Unable_to_get_No_of_out_files;_Thread_interrupted::_",
															Thread.currentThread().getName(),
															irex);
				}
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"KERNEL_IO_ERROR",
													"InterruptedIOException::Unable_to_get_No_of_out_files",
													irex);
			}
			catch (IOException ioex)
			{
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"IO_ERROR",
													"Failed_to_NoOfOut_Log_Files,_IOException_occurred.",
													ioex);
			}
			finally
			{
				if (clientReply != null)
				{
					clientRequest.recycle();
					clientReply.recycle();
				}
			}


		}

		/**
		 * Provider-scoped output-file count; provname is the only argument.
		 */
		public int getNoOfOutFiles(String provname) throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
		{
			ClientRequestWriter	clientRequest	= null;
			ClientReplyReader	clientReply	= null;

			try
			{
				try
				{
					clientRequest	= krpcObject.getRequestWriter();
				}
				catch(Exception e)
				{
					throw new IllegalOperationException(MQLogServiceProxy.class,
																	"UNBOUND_CONTEXT_ERROR",
																	"Failed_to_get_requestWriter_object,getNoOfOutFiles_call_failed",
																	e);
						
				}

				clientRequest.initializeRequest(8218);

				synchronized (krpcObject)
				{
					// Here the argument is written while the lock is held; the other methods write
					// their arguments before taking the lock, and either way the request is
					// complete before sendRequest.
					clientRequest.writeUTF(provname);
					clientRequest.sendRequest();
					clientReply= krpcObject.waitForReply();
				}
						
				return clientReply.readInt();
			}
			catch (InterruptedIOException irex)
			{
				if (Thread.interrupted())
				{
					throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
															"USER_THREAD_INTERRUPT_ERROR",
															"Unable_to_get_No_of_out_files;_Thread_interrupted::_",
															Thread.currentThread().getName(),
															irex);
				}
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"KERNEL_IO_ERROR",
													"InterruptedIOException::Unable_to_get_No_of_out_files",
													irex);
			}
			catch (IOException ioex)
			{
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"IO_ERROR",
													"Failed_to_NoOf_Log_Files,_IOException_occurred.",
													ioex);
			}
			finally
			{
				if (clientReply != null)
				{
					clientRequest.recycle();
					clientReply.recycle();
				}
			}


		}

		/**
		 * Error-file count with no arguments; it decodes a single int like the other count
		 * methods.
		 */
		public int getNoOfErrorFiles() throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
		{
			ClientRequestWriter	clientRequest	= null;
			ClientReplyReader	clientReply	= null;

			try
			{
				try
				{
					clientRequest	= krpcObject.getRequestWriter();
				}
				catch(Exception e)
				{
					throw new IllegalOperationException(MQLogServiceProxy.class,
																	"UNBOUND_CONTEXT_ERROR",
																	"Failed_to_get_requestWriter_object,getNoOfErrFiles_call_failed",
																	e);
						
				}

				// The request again holds only the operation code.
				clientRequest.initializeRequest(8219);
				// no values to be written of get nooffiles.

				synchronized (krpcObject)
				{
					clientRequest.sendRequest();
					clientReply= krpcObject.waitForReply();
				}
						
				return clientReply.readInt();
			}
			catch (InterruptedIOException irex)
			{
				if (Thread.interrupted())
				{
					throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
															"USER_THREAD_INTERRUPT_ERROR",
															"Unable_to_get_No_of_err_files;_Thread_interrupted::_",
															Thread.currentThread().getName(),
															irex);
				}
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"KERNEL_IO_ERROR",
													"InterruptedIOException::Unable_to_get_No_of_err_files",
													irex);
			}
			catch (IOException ioex)
			{
				throw	new ConnectionFailedException(MQLogServiceProxy.class,
													"IO_ERROR",
													"Failed_to_NoOfErr_Files,_IOException_occurred.",
													ioex);
			}
			finally
			{
				if (clientReply != null)
				{
					clientRequest.recycle();
					clientReply.recycle();
				}
			}


		}


	/**
	 * Provider-scoped error-file count; it follows the same pattern as getNoOfOutFiles(String).
	 */
	public int getNoOfErrorFiles(String provname) throws IllegalOperationException, ThreadInterruptedException, ConnectionFailedException,PelvibexException
			{
				ClientRequestWriter	clientRequest	= null;
				ClientReplyReader	clientReply	= null;

				try
				{
					try
					{
						clientRequest	= krpcObject.getRequestWriter();
					}
					catch(Exception e)
					{
						throw new IllegalOperationException(MQLogServiceProxy.class,
																		"UNBOUND_CONTEXT_ERROR",
																		"Failed_to_get_requestWriter_object,getNoOfFiles_call_failed",
																		e);
							
					}

					clientRequest.initializeRequest(8220);

					synchronized (krpcObject)
					{
						// provname is written under the lock just before sending, as in the
						// provider-scoped output count.
						clientRequest.writeUTF(provname);
						clientRequest.sendRequest();
						clientReply= krpcObject.waitForReply();
					}
							
					return clientReply.readInt();
				}
				catch (InterruptedIOException irex)
				{
					if (Thread.interrupted())
					{
						throw	new ThreadInterruptedException(	MQLogServiceProxy.class,
																"USER_THREAD_INTERRUPT_ERROR",
																"Unable_to_get_No_of_err_files;_Thread_interrupted::_",
																Thread.currentThread().getName(),
																irex);
					}
					throw	new ConnectionFailedException(MQLogServiceProxy.class,
														"KERNEL_IO_ERROR",
														"InterruptedIOException::Unable_to_get_No_of_err_files",
														irex);
				}
				catch (IOException ioex)
				{
					throw	new ConnectionFailedException(MQLogServiceProxy.class,
														"IO_ERROR",
														"Failed_to_NoOfErr_Files,_IOException_occurred.",
														ioex);
				}
				finally
				{
					if (clientReply != null)
					{
						clientRequest.recycle();
						clientReply.recycle();
					}
				}


			}



} // end of class MQLogServiceProxy
