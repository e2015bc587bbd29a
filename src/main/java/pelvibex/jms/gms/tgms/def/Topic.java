/*
 * Walks a topic table's messages once, from its first row up to the last row index that existed at
 * construction, decoding each row and stamping it with its index. The constructor opens the table
 * only to read these bounds and then closes it; the first read reopens it once. hasMoreElements
 * reads one message ahead into pendingMessage, and nextElement hands that message out without
 * reading it again. Callers should call close when they are done.
 */
package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This is an iterator over all messages in a topic.
 */

class Topic implements Enumeration {
    private long nextIndex = 0;
    private ICacheTable table;
    private boolean opened = false;

    private ICommonMessage pendingMessage;

    private long lastIndex;

    /**
     * topicName is used as the complete table name. If no such table exists, table stays null and
     * the enumeration is empty.
     */
    Topic(String topicName, ICache cache) {
        try  {
            if(cache.isTableExisting(topicName)) {
                table = cache.openTable(topicName, true);
                nextIndex = table.getFirstRowIndex();
                lastIndex = table.getLastRowIndex();
                table.close();
            }
        } catch(PelvibexException fe) {
            throw new RuntimeException("Unexpected error occured", fe);
        }
    }

    public boolean hasMoreElements() {
        try  {
            if(pendingMessage != null)
                return true;
            else {
                pendingMessage = readMessageAt(nextIndex);
                return (pendingMessage != null) ? true : false;
            }
        } catch(PelvibexException fe) {
            // Any read error is reported as the end of the enumeration, not as an exception.
            return false;
        }
    }

    public Object nextElement() throws NoSuchElementException {
        try {
            if(pendingMessage != null) {
                ICommonMessage retVal = pendingMessage;
                pendingMessage = null;
                // The index advances only when a message is handed out, so repeated
                // hasMoreElements calls return the same pending message and skip no rows.
                nextIndex++;
                return retVal;
            } else {
                ICommonMessage nextMessage = readMessageAt(nextIndex);
                if(nextMessage == null)
                    throw new NoSuchElementException();
                nextIndex++;
                return nextMessage;
            }
        } catch(PelvibexException fe) {
            throw new NoSuchElementException();
        }
    }

    public void close() {
        try {
            if(table != null)
                table.close();
        } catch(PelvibexException fe) {
            throw new RuntimeException("Unexpected error occured", fe);
        }
    }

    private ICommonMessage readMessageAt(long index) throws PelvibexException {
        if(table == null)
            return null;
        // Synchronized so that racing readers reopen the table only once.
        synchronized(this) {
            if(!opened) {
                table.open(true);
                opened = true;
            }
        }

        // lastIndex is fixed at construction, so rows inserted later are not returned; with a
        // first row of 5 and a last of 7, the reads return rows 5, 6 and 7, then null.
        if(index <= lastIndex) {
            // Expired messages are returned too, because nothing here checks the expiration.
            byte[] data = table.read(index, 0, table.getDataLength(index));
            ICommonMessage message =
                    PelvibexMessageFactory.generatePelvibexMessage(data);
            message.setGMSIndex(index);
            return message;
        } else {
            return null;
        }

    }
}
