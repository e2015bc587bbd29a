/*
 * Adapts java.util.logging to an IHandler delegate. publish drops records below the handler's
 * level and turns the message into final text, either with the installed Formatter or by bundle
 * lookup, parameter substitution and stack-trace appending. It then passes the same record to the
 * delegate; after close, records go to standard output instead.
 */
package pelvibex.jms.runtime.log2;

import pelvibex.jms.services.log2.IHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class PelvibexLogHandler extends Handler implements IHandler {
	private IHandler delegate;
	private boolean    closed;

	public PelvibexLogHandler(IHandler delegate) {
		this.delegate  = delegate;
		this.closed    = false;
	}
	public String getLogLevel()
	{
		return getLevel().toString();
	}
	public void setLogLevel(String logLevel)
	{
		// Level.parse accepts a level name such as FINE or a numeric string, and throws
		// IllegalArgumentException for anything else.
		setLevel(Level.parse(logLevel));
	}
	public void publish(LogRecord logRecord) {
		if (!isLoggable(logRecord))
			return;
		if (getFormatter() != null)
			logRecord.setMessage(getFormatter().format(logRecord));
		else
			resolveMessage(logRecord);
		
		// Formatting happens before this check, so the record's message is rewritten even when the
		// handler is closed and nothing is forwarded.
		if (this.closed)
		{
			System.out.println("Not publishing as Closed  "+logRecord);
			return;
		}
		this.delegate.publish(logRecord);
	}

	public void flush() {
	}

	public void close() throws SecurityException {
		if (this.closed)
			return;
		this.closed = true;
	}

	private void resolveMessage(LogRecord logRecord) {
		ResourceBundle rb   = logRecord.getResourceBundle();
		String         msg  = logRecord.getMessage();

		if (rb != null)
		{
			try {
				// The raw message is used as the bundle key; if that key is missing, the raw
				// message stays.
				msg  = rb.getString(logRecord.getMessage());
			} catch (MissingResourceException ex ) {}
		}
		try {
			Object[]  params = logRecord.getParameters();
			// Substitution runs only when there are parameters and the text holds a {0
			// placeholder, e.g. "Queue {0} full" with ["orders"] gives "Queue orders full"; any
			// exception here leaves the text unchanged.
			if ( (params != null && params.length > 0) && msg.indexOf("{0") >= 0)
				msg = MessageFormat.format(msg, params);
		} catch (Exception ex) {}
        
		if(logRecord.getThrown() != null)
        {
            // A thrown exception's stack trace is appended after a line break, so the forwarded
            // message carries it as plain text.
            msg += "\n";
            try{
                StringWriter   sw = new StringWriter();
                PrintWriter    pw = new PrintWriter(sw);
                logRecord.getThrown().printStackTrace(pw);
                pw.close();
                msg += sw.toString();
            }catch(Exception e){}
        }
		logRecord.setMessage(msg);

	}
}
