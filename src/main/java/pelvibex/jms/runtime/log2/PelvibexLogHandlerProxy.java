/*
 * Forwards log records to a remote handler over a KRPC connection, naming the target by an integer
 * token. publish sends request 16001 with the token, logger name, level name and message text.
 * close sends request 16002 with the token alone. Each call waits for the reply, then recycles
 * both the writer and the reader; failures never reach the caller.
 */
package pelvibex.jms.runtime.log2;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.log2.IHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class PelvibexLogHandlerProxy implements IHandler {
	/**
	 * Sent first in every request to identify the remote handler; set by the constructor or
	 * setToken.
	 */
	protected int 						token;
	private PelvibexKRPCObject		krpcObject;
	
	public PelvibexLogHandlerProxy(PelvibexKRPCObject krpcObject, int token) {
		setKRPCObject(krpcObject);
		setToken(token);
	}

	public void setKRPCObject(PelvibexKRPCObject krpcObject) {this.krpcObject = krpcObject;}
	public void setToken(int token){this.token = token;}

	public void publish(LogRecord logRecord) {
		ClientRequestWriter requestWriter = null;
		ClientReplyReader   replyReader   = null;
		
		try {
			requestWriter = this.krpcObject.getRequestWriter();
			// request type: publish log record
			requestWriter.initializeRequest(16001);	
			requestWriter.writeInt(this.token);
			String loggerName = logRecord.getLoggerName();
			// Absent values are sent as an empty name, INFO and an empty message, so the remote
			// side always gets three strings.
			if (loggerName == null) loggerName = "";
			requestWriter.writeUTF(loggerName);
			String loglevel;
			if(logRecord.getLevel() == null)
				loglevel = Level.INFO.toString();
			else
		    	loglevel = logRecord.getLevel().toString();

			requestWriter.writeUTF(loglevel);
			String message = logRecord.getMessage();
			if (message == null) message = "";
			// Only this text travels; parameters and any thrown exception on the record are not
			// sent.
			requestWriter.writeUTF(message);
			
			// Sending and waiting share one lock on the connection object, so no other call
			// synchronized on it can send between this request and its reply.
			synchronized (this.krpcObject) {
				requestWriter.sendRequest();
				replyReader = this.krpcObject.waitForReply();
			}
		} catch(InterruptedIOException e) {
		} catch (IOException e) {
		} catch (PelvibexException e) {
		} finally {
			// Writer and reader are recycled only when a reply arrived; after a failure neither is
			// recycled.
			if (replyReader != null) {
				requestWriter.recycle();
				replyReader.recycle();
			}
		}
	}
	
	public void close() throws SecurityException {
		ClientRequestWriter requestWriter = null;
		ClientReplyReader   replyReader   = null;
		
		try {
			requestWriter = this.krpcObject.getRequestWriter();
			// request type: close handler
			requestWriter.initializeRequest(16002);
			requestWriter.writeInt(this.token);
			synchronized (this.krpcObject) {
				requestWriter.sendRequest();
				replyReader = this.krpcObject.waitForReply();
			}
		} catch(InterruptedIOException e) {
				// close reports failures only by printing the stack trace, and only when
				// connection tracing is above 1.
				if (TRACE.Connection > 1)
					e.printStackTrace();
		} catch (IOException e) {
				if (TRACE.Connection > 1)
					e.printStackTrace();
		} catch (PelvibexException e) {
				if (TRACE.Connection > 1)
					e.printStackTrace();
		} finally {
			if (replyReader != null) {
				requestWriter.recycle();
				replyReader.recycle();
			}
		}
	}
}
