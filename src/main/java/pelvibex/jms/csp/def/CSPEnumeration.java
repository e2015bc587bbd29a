/*
 * Enumerates stored PelvibexMessage objects for one destination across a series of cache
 * directories taken one at a time from pendingPaths. For each directory nextMessage opens a cache,
 * returns undeleted rows of the destination table in row order, then scans the "transactions"
 * table, whose rows hold batches of destination-tagged messages, keeping those addressed to this
 * destination, and only then moves to the next directory. hasMoreElements prefetches one message
 * into pendingMessage, which nextElement hands out before reading further; matchedMessages queues
 * transaction messages beyond the first. An exception in hasMoreElements ends the enumeration with
 * false, while nextElement reports it as NoSuchElementException.
 */
package pelvibex.jms.csp.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICache;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.db.def.CacheImpl;
import pelvibex.jms.db.def.config.CacheConfig;
import pelvibex.jms.log.none.NullLogger;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.util.IPelvibexList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class CSPEnumeration implements Enumeration
{
    /**
     * Base directory that each popped path is appended to; filled from the constructor's connID
     * argument.
     */
    private String cachePath;
    private String destinationName;
    /**
     * Consumed with popFront; a null result means no directories remain and the enumeration is
     * finished.
     */
    private IPelvibexList pendingPaths;

    private String currentPath;
    private PelvibexMessage pendingMessage;
    /**
     * Next row to read in whichever table is open, shared by the destination phase and the
     * transactions scan.
     */
    private long rowIndex;
    private ICacheTable table;
    /**
     * Cache for currentPath; set to null when moving on so the next pass of the loop opens one for
     * the new path.
     */
    private ICache cache;
    /**
     * FIFO of transaction messages matched to this destination but not yet returned.
     */
    private Vector matchedMessages;
    private boolean textMode;

    public CSPEnumeration(String connID, String destinationName,  IPelvibexList pendingPaths , boolean textMode)
    {
        this.cachePath = connID;
        this.destinationName = destinationName;
        this.pendingPaths = pendingPaths;
        this.matchedMessages = new Vector();
        this.textMode = textMode;
    }

    public boolean hasMoreElements()
    {
        // A prefetched message counts as available, so repeated calls do not read ahead more than
        // once.
        if(pendingMessage != null)
            return true;

        // Any failure while reading is swallowed and reported as no more elements; pendingMessage
        // stays null.
        try
        {
            pendingMessage = nextMessage();
            return pendingMessage != null;
        }
        catch(Exception ex)
        {
        }

        return false;
    }

    public Object nextElement()
    {
        try
        {
            // Hands out the message prefetched by hasMoreElements first, so calls interleaved with
            // hasMoreElements keep row order.
            if(pendingMessage != null)
            {
                PelvibexMessage message = pendingMessage;
                pendingMessage = null;
                return message;
            }

            PelvibexMessage message = nextMessage();
            if(message == null)
                throw new NoSuchElementException();

            return message;
        }
        catch(Exception ex)
        {
            // Read failures surface as NoSuchElementException with the original exception attached
            // as the cause.
            NoSuchElementException exception = new NoSuchElementException();
            exception.initCause(ex);
            throw exception;
        }
    }

    /**
     * Returns the next message or null once every path is used up. Each path goes through two
     * phases chosen by commitTransactionRequired: the destination table, then the transactions
     * table. The loop keeps running through empty rows, missing tables and whole paths until it
     * finds a message or pendingPaths is empty.
     */
    private PelvibexMessage nextMessage() throws PelvibexException, IOException
    {
        // Queued transaction messages are drained before any more rows are read.
        if(!matchedMessages.isEmpty())
        {
            PelvibexMessage message = (PelvibexMessage)matchedMessages.elementAt(0);
            matchedMessages.removeElementAt(0);
            return message;
        }

        PelvibexMessage message = null;
        if(currentPath == null)
            currentPath = (String)pendingPaths.popFront();


        // Local and false on each call, so a call that finds the destination table still open
        // resumes the destination phase where rowIndex left off.
        boolean commitTransactionRequired = false;
        while(currentPath != null)
        {
            if(cache == null)
                cache = openCache(currentPath);

            // Transaction phase: runs once per path, then advances to the next path whether or not
            // anything matched.
            if(commitTransactionRequired)
            {
                if(cache.isTableExisting("transactions"))
                {
                    table = cache.openTable("transactions", true);
                    try
                    {
                        rowIndex = table.getFirstRowIndex();
                        // A table whose first row index is negative or past its last row has
                        // nothing to scan.
                        if(rowIndex >= 0 && rowIndex <= table.getLastRowIndex())
                        {
                            collectTransactions();

                            // The first match is returned at once and the rest wait in
                            // matchedMessages for later calls.
                            if(!matchedMessages.isEmpty())
                            {
                                message = (PelvibexMessage)matchedMessages.elementAt(0);
                                matchedMessages.removeElementAt(0);
                            }
                        }
                    }
                    finally
                    {
                        // The transactions table is closed and cleared even when parsing throws,
                        // so table is null for the next path.
                        if(table != null)
                        {
                            table.close();
                            table = null;
                        }
                    }
                }
                commitTransactionRequired = false;
                currentPath = (String)pendingPaths.popFront();
                cache = null;
            }
            else
            {
                // First visit to a path: open the destination table at its first row; a path
                // without that table goes straight to the transaction phase.
                if(table == null)
                {
                    if(cache.isTableExisting(destinationName))
                    {
                        table = cache.openTable(destinationName, true);
                        rowIndex = table.getFirstRowIndex();
                    }

                    if(table == null)
                        commitTransactionRequired = true;
                }

                if(table != null)
                {
                    // One row per pass; a deleted row yields no message but rowIndex still
                    // advances. E.g. rows 0 to 2 with row 1 deleted return the messages of rows 0
                    // and 2, and the following call moves to transactions.
                    if(rowIndex >= 0 && rowIndex <= table.getLastRowIndex())
                    {
                        if(!table.isRowDeleted(rowIndex))
                        {
                            byte[] stream = table.read(rowIndex, 0, -1);
                            ByteArrayInputStream bis = new ByteArrayInputStream(stream);

                            message = PelvibexMessage.readCSPMessage(new DataInputStream(bis), textMode);
                        }
                        rowIndex++;
                    }
                    else
                    {
                        // Past the last row the destination table is closed and the transaction
                        // phase for this path starts on the next pass.
                        commitTransactionRequired = true;

                        if(table != null)
                        {
                            table.close();
                            table = null;
                        }
                    }
                }
            }

            //break, if message is available
            if(message != null)
                break;
        }

        return message;
    }

    /**
     * Reads every remaining transactions row up to the last one, leaving rowIndex at last plus
     * one. Each row starts with an int count followed by that many pairs of a UTF destination name
     * and a message; messages for other destinations are still parsed so the stream reaches the
     * next pair.
     */
    private void collectTransactions() throws PelvibexException, IOException
    {
        byte[] b;
        while(rowIndex <= table.getLastRowIndex())
        {
            if(!table.isRowDeleted(rowIndex))
            {
                b = table.read(rowIndex, 0, -1);
                // Null row data is skipped without parsing.
                if(b != null)
                {
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    DataInputStream dis = new DataInputStream(bis);
                    int noOfMessages = dis.readInt();
                    // The count is tested before it is decremented: a count of 3 reads three
                    // pairs, a count of 0 reads none.
                    while(noOfMessages -- != 0)
                    {
                        String dest = dis.readUTF();

                        PelvibexMessage message = PelvibexMessage.readCSPMessage(dis, textMode);

                        // Destination names are matched without regard to case.
                        if(dest.equalsIgnoreCase(destinationName))
                            matchedMessages.addElement(message);
                    }
                }
            }
            rowIndex++;
        }
    }

    /**
     * Throws IllegalStateException, carrying the cause, when any setup step throws PelvibexException.
     */
    private ICache openCache(String currentPath)
    {
        // Only the path is configured here, so every other CacheConfig setting keeps its default.
        ICache cache = null;

        try
        {
            if(System.getProperty("FMQ_DB_PATH") == null)
            {
                System.setProperty("FMQ_DB_PATH", ".");
            }
            NullLogger logger = new NullLogger();
            
            CacheConfig config = new CacheConfig();
            // E.g. cachePath "/q" and currentPath "p1" give "/q/p1" where the separator is "/".
            config.setPath(cachePath + File.separator + currentPath);

            cache = new CacheImpl();
            ((CacheImpl)cache).setLogger(logger);
            ((CacheImpl)cache).configure(config);
            ((CacheImpl)cache).create();
            ((CacheImpl)cache).start();
        }
        catch(PelvibexException ex)
        {
            cache = null;
            throw new IllegalStateException(ex);
        }

        return cache;
    }
}
