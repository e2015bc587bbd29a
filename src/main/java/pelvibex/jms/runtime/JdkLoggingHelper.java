package pelvibex.jms.runtime;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.runtime.log2.PelvibexLogHandler;
import pelvibex.jms.services.IConnection;
import pelvibex.jms.services.log2.IHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * <p>UTILITY CLASS - Not meant to be used by PelvibexMQ users </p>
 */
public class JdkLoggingHelper {
    /*********************************
     * [ Static Methods ]
     *********************************/

    /**
     * Returns true if a Pelvibex Log Handler is already present for the
     * specified category, else false.
     * @param sCategory Category
     * @return boolean
     */
    public static boolean pelvibexHandlerExists(String sCategory) {
        // getHandlers returns only the handlers attached directly to this category's logger, so a
        // PelvibexLogHandler on a parent category is not found.
        Logger ja = Logger.getLogger(sCategory);
        Handler fljunit[] = ja.getHandlers();

        // The first match ends the scan. A logger with no handlers gives false.
        for (int i = 0; i < fljunit.length; i++) {
            Handler fljhandler = fljunit[i];
            if(fljhandler instanceof PelvibexLogHandler)
                return true;
        }
        return false;
    }


    /**
     * Adds the specified Log Handler to the specified category.
     * @param oHandler Handler
     * @param sCategory Category
     * @param parentHandlers true, to associate oHandler with
     * the parent handlers
     * @return boolean true for success, else false
     */
    public static boolean addLogHandler(Handler oHandler, String sCategory, boolean parentHandlers) {

        Logger ja = Logger.getLogger(sCategory);
        // With false, records stop going to parent handlers as well, so they are not written
        // twice.
        ja.setUseParentHandlers(parentHandlers);
        ja.addHandler(oHandler);
        // Always returns true, because no failure is reported from here.
        return true;
    }


    /**
     * Removes the specified handler from the specified category.
     * Note that it flushes the log handler before removing it.
     * @param oHandler Handler
     * @param sCategory Category
     */
    public static void removeLogHandler(Handler oHandler, String sCategory) {
        // A null handler has nothing to remove, flush or close.
        if (oHandler == null)
            return;

        Logger ja = Logger.getLogger(sCategory);
        // The handler is detached before the flush and close, so no new record reaches it once it
        // is closed.
        ja.removeHandler(oHandler);

        oHandler.flush();
        oHandler.close();
    }


    /**
     * Removes the handlers specified in the <code>Hashtable</code> from
     * the respective category.
     * @param o Hashtable
     */
    public static void removeLogHandler(Hashtable o) {
        if (o == null)
            return;

        // The LogHandlerPacket entries are the table's keys, and the values are never read.
        for (Enumeration keys = o.keys(); keys.hasMoreElements(); ) {
            LogHandlerPacket llp = (LogHandlerPacket) keys.nextElement();
            // Each removal is isolated, so an exception on one entry does not stop the remaining
            // removals.
            try {
                removeLogHandler(llp.handler, llp.category);
            }
            catch (Exception e) {
            }
        }
    }


    /**
     * WARNING : This method is not stable. Use AT YOUR OWN RISK.
     * @param oConnection ConnectionHandle
     * @param sCategory Category
     * @param parentHandlers bool
     * @throws PelvibexException
     * @return Handler
     */
    static Handler createLogHandler(IConnection oConnection, String sCategory, boolean parentHandlers) throws
            PelvibexException {
        Handler fljunit = createLogHandler(oConnection);
        if (fljunit != null)
            addLogHandler(fljunit, sCategory, parentHandlers);
        return fljunit;
    }

    /**
     * WARNING : This method is not stable. Use AT YOUR OWN RISK.
     * @param oConnection ConnectionHandle
     * @throws PelvibexException
     * @return Handler
     */
    static Handler createLogHandler(IConnection oConnection) throws PelvibexException {
        // Passes the JVM system properties to the connection. When the connection supplies no
        // handler, this returns null instead of a wrapper.
        IHandler handler = oConnection.getLogHandler(System.getProperties());
        if (handler == null)
            return null;
        return new PelvibexLogHandler(handler);
    }

}
