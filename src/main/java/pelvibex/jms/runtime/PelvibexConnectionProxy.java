/*
 * Shared base for a client connection proxy: it holds the connection's token, connection ID,
 * options and metadata, and lazily builds two per-connection values, the message ID prefix and the
 * log handler. Subclasses supply handler creation and the real shutdown through _createLogHandler
 * and _close; close shuts the handler first.
 */
package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.md.ConnectionFactoryMetaData;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.runtime.krpc.IKRPCExceptionListener;
import pelvibex.jms.services.IConnection;
import pelvibex.jms.services.log2.IHandler;
import pelvibex.jms.services.ping.IPinger;

import java.util.Properties;

public abstract class PelvibexConnectionProxy implements IConnection, IKRPCExceptionListener {
	/**
	 * Starts with every default and an empty table, from the no-arg constructor.
	 */
	public PelvibexConnectionProperties m_connectionProps = new PelvibexConnectionProperties();
	protected String m_strBaseMessageID = null;
	protected int m_token;
	protected long m_conID;
	protected ConnectionFactoryMetaData m_metaData;
	protected PelvibexExceptionListenerAdapter m_exceptionHandler;
	protected String m_serverName;
	protected IPinger m_pingerProxy;
	protected int m_connectionType;
	protected String m_strEncodingFormat = null;
	protected boolean m_blargeUTFSupported = false;
	protected PelvibexKRPCObject m_syncCallsKRPC;
	/**
	 * Volatile so the unlocked first check in getLogHandler sees a fully built handler.
	 */
	protected volatile IHandler m_logHandler;
	private Object lock = new Object();

	public String getBaseMessageID() {
		if (m_strBaseMessageID == null){
			// Built once and cached: token 7 and connection ID 42 give "ID:7_f_42_f_"; later
			// changes to either field do not alter it.
			m_strBaseMessageID = "ID:" + m_token + "_f_" + m_conID + "_f_";
		}
		return m_strBaseMessageID;
	}

	public int getToken() {
		return m_token;
	}

	public long getConnectionID() {
		return m_conID;
	}

	public PelvibexKRPCObject getKRPCObject() {
		return m_syncCallsKRPC;
	}

	public abstract PelvibexKRPCObject getPingConnection();

	public IHandler getLogHandler(Properties props) throws PelvibexException {
		if (m_logHandler != null){
			return m_logHandler;
		}
		synchronized (lock) {
			// Rechecked under the lock so two racing callers create only one handler; props from
			// later callers are ignored.
			if (m_logHandler != null){
				return m_logHandler;
			}
			// If creation throws, the field stays null and the next call tries again.
			m_logHandler = _createLogHandler(props);
		}
		return m_logHandler;
	}

	protected abstract IHandler _createLogHandler(Properties props) throws PelvibexException;

	public void onDestroy() {
		destroy();
	}

	public boolean useSingleSocketForSendReceive() {
		if (m_connectionProps.useSingleSocketForSendReceive())
			return true;
		if (m_metaData == null)
			return false;
		if (m_metaData.isSingleSocketForSendReceiveEnabled())
			return true;
		return false;
	}

	public void close() throws PelvibexException {
		// Handler failures are swallowed so _close always runs.
		if (m_logHandler != null) {
			try {
				m_logHandler.close();
			}
			catch(Exception e){}
		}
		_close();
	}

	protected abstract void _close() throws PelvibexException;
}
