package pelvibex.jms.gms.qgms.def5;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.db.ICacheTable;
import pelvibex.jms.gms.qgms.IQGMSConstants;
import pelvibex.jms.gms.qgms.def5.util.QGMSBitSet;
import pelvibex.jms.log.IPelvibexLogger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * It maintains the status of the messages of a <code>GMSQueue</code>: delivered (1),
 * rolled back (2) and deleted (7). Delivered statuses are kept in the cache table,
 * rolled back indexes in a sorted list and, optionally, all statuses in a bit set.
 * <code>fromStream</code> and <code>toStream</code> read and write the in-memory indexes.
 */

public class QGMSMessageStatusTable implements IQGMSConstants
{

    /**
     * Delivered indexes at or below boundaryIndex are listed in confirmedIndexes. Above the
     * boundary, the cache table status alone decides.
     */
    private ICacheTable    cacheTable       = null;
    private QGMSBitSet bitSet = null;
    private PelvibexSortedList rollbackList;

    private Hashtable confirmedIndexes;
    private long boundaryIndex;
    private IPelvibexLogger logger = null;
    private boolean loadBitSetOnInit = false;

    /**
     * Creates a new instance of <code>QGMSMessageStatusTable</code>.
     * @param boundaryIndex    Index upto which all the messages has been acknowledged in sequence.
     * @param flag             If <em>true</em>, statuses are also kept in a <code>QGMSBitSet</code>
     * @param loadBitSet       If <em>true</em>, the bit set is loaded from the cache table when it is set
     */
    public QGMSMessageStatusTable(long boundaryIndex, boolean flag, boolean loadBitSet)
    {
        confirmedIndexes = new Hashtable();
        this.boundaryIndex = boundaryIndex;
        rollbackList = new PelvibexSortedList();

        if(flag)
            bitSet = new QGMSBitSet();
        this.loadBitSetOnInit = loadBitSet;
    }
    

    /**
     * Lookup order: the bit set first, then the rollback list (only when there is no bit set),
     * then the cache table. Example with boundaryIndex 100: cache status 1 at index 150 gives 1,
     * while cache status 1 at index 50 gives 2 unless 50 is in confirmedIndexes.
     */
    public byte getStatus( long index )
    {
        byte status = QGMSBitSet.QGMS_STATUS_NOT_FOUND;
        if(bitSet != null)
            status = bitSet.getStatus(index);

        if(status != QGMSBitSet.QGMS_STATUS_NOT_FOUND) return status;
        
        // setLogger must have been called before any lookup gets past the bit set.
        logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getStatus.out.1", new Long(index));
        if(bitSet == null)
            if(rollbackList.containsValue(index))
            {
                logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getStatus.out.2", new Long(index));
                return 2;
            }

        try
        {
            status = cacheTable.getUserDefinedStatus(index);
            logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getStatus.out.3", new Long(index));
        }
        catch(PelvibexException e)
        {
            // A row whose status cannot be read is reported as deleted (7).
            return 7;
        }
        
        if(status == 1)
        {
            if(index > boundaryIndex)
            {
                logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getStatus.out.4", new Long(index));
                return 1;
            }
        
            if(confirmedIndexes.containsKey(new Long(index)))
            {
                logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getStatus.out.4", new Long(index));
                return 1;
            }
            logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getStatus.out.2", new Long(index));
            return 2;
        }

        return status;
    }

    /**
     * Returns the lowest rolled back index between <code>index1</code> and <code>index2</code>.
     * @param index1 The index from where the indexes are to be tested
     * @param index2 The index upto which the indexes are to be tested
     * @return the lowest rolled back index between <code>index1</code> and <code>index2</code>
     */
    public long getRolledBackIndexBetween( long index1, long index2 )
    {
        logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.getRolledBackIndexBetween.out.1", new Long(index1), new Long(index2));
        return rollbackList.lowestValueBetween(index1, index2);
    }

    public boolean isAnyRollbackMessage()
    {
        return rollbackList.getLength() > 0;
    }

    public void setCacheTable(ICacheTable cacheTable)
    {
        // Only the first table is kept and later calls are ignored, so the bit set is loaded at
        // most once.
        if( this.cacheTable != null )
            return;

        this.cacheTable = cacheTable;
        if(loadBitSetOnInit)
            loadBitSet();
    }

    /**
     * Sets the status of a message represented by <code>index</code> in <em>this</em> <code>QGMSMessageStatusTable</code>.
     * @param index  Index of the message
     * @param status The status to be set
     * @throws PelvibexException If status couldn't be set
     */
    public void setStatus( long index, byte status )
                  throws PelvibexException
    {
        // Only statuses 7, 1 and 2 change the cache table and in-memory indexes. Any other value
        // reaches only the bit set.
        if( status == 7 )
        {
            // A range from index to index removes just this one row.
            cacheTable.deleteRange(index, index );
            
            if(index <= boundaryIndex)
                confirmedIndexes.remove(new Long(index));

            rollbackList.remove(new Long(index));

            logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.setStatus.out.1", new Long(index));
        } 
        else if( status == 1 )
        {
            cacheTable.setUserDefinedStatus((byte) 1, index);
            
            if(index <= boundaryIndex)
                confirmedIndexes.put(new Long(index), Boolean.TRUE);
            
                // This runs for every index, not only those at or below the boundary.
                rollbackList.remove(new Long(index));

            logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.setStatus.out.2", new Long(index));
        }
        else if(status == 2)
        {
            // A rollback leaves the cache table row untouched and is recorded only in memory and
            // the bit set.
            rollbackList.push(new Long(index));
            if(index <=boundaryIndex)
            {
                Long lIndex = new Long(index);
                if(confirmedIndexes.containsKey(lIndex))
                    confirmedIndexes.remove(lIndex);
            }
            logger.trace(QGMSMessageStatusTable.class, "QGMSMessageStatusTable.setStatus.out.3", new Long(index));
        }

        // The bit set mirrors every status set here, whatever its value.
        if(bitSet != null)
        {
            if( status == 7 )
            {
                bitSet.remove(index);
            }
            else
                bitSet.setStatus(index, status);
        }
    }

    public void setLogger(IPelvibexLogger logger) throws PelvibexException
    {
        rollbackList.setLogger(logger);
        this.logger = logger;
    }

    public void purgeCurrentIndexes()
    {
        // Only the in-memory indexes are cleared. The cache table and the bit set keep their
        // contents.
        rollbackList.clear();
        confirmedIndexes.clear();
    }

    /**
     * Layout: boundary long, int count, then that many confirmed indexes, then int count and that
     * many rolled back indexes. It must match toStream. version is not read. Entries are added to
     * the current contents, not replacing them.
     */
    public void fromStream( DataInput dataInput, int version) throws PelvibexException
    {
        try
        {
            boundaryIndex = dataInput.readLong();
            
            int size = dataInput.readInt();
            for(int i=0; i<size; i++)
            {
                long index = dataInput.readLong();
                confirmedIndexes.put(new Long(index), Boolean.TRUE); 
            }

            size = dataInput.readInt();
            for(int i=0; i<size; i++)
            {
                long index = dataInput.readLong();
                rollbackList.push(new Long(index));
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException("Exception_occured_while_reading_in-memory_structures_from_stream");
        }
    }

    public void toStream( DataOutput dataOutput, int version ) throws PelvibexException
    {
        try
        {

            dataOutput.writeLong(boundaryIndex);
            dataOutput.writeInt(confirmedIndexes.size());
            // Hashtable key order is unspecified, and reading back does not depend on it.
            Enumeration keyEnumeration = confirmedIndexes.keys();
            while(keyEnumeration.hasMoreElements())
            {
                Long l = (Long)keyEnumeration.nextElement();
                dataOutput.writeLong(l.longValue());
            }

            dataOutput.writeInt(rollbackList.getLength());
            for(Enumeration e1 = rollbackList.elements();e1.hasMoreElements();)
            {
                Long l = (Long)e1.nextElement();
                dataOutput.writeLong(l.longValue());
            }
        }
        catch (IOException e)
        {
            throw new PelvibexException("Exception_occured_while_writing_data_on_in-memory_writer");
        }
    }

    public void destroy()
    {
        logger.trace(QGMSMessageStatusTable.class, "Destroyed_QGMSMessageStatus_table");
        confirmedIndexes.clear();
        rollbackList.clear();
        return;
    }

    private void loadBitSet()
    {
        try
        {
            long startIndex = cacheTable.getFirstRowIndex();
            long endIndex = cacheTable.getLastRowIndex();
            byte status;
            
            // Every index from the first to the last row is visited, so the cost grows with the
            // span, not the row count.
            for (long index = startIndex; index <=endIndex; index++)
            {
                try
                {
                    status = cacheTable.getUserDefinedStatus(index);
                }
                catch (PelvibexException e)
                {
                    // skip rows without a status
                    continue;
                }

                // delivered but unconfirmed messages are loaded as rolled back
                if(status == 1)
                    status = 2;
                
                bitSet.setStatus(index, status);
            }
        }
        catch (PelvibexException e1)
        {
            // A failure leaves the bit set partly filled. getStatus then falls back to the cache
            // table for indexes the bit set lacks.
            logger.error(QGMSMessageStatusTable.class, "Exception_load_Bit", e1.getMessage());
            logger.debug(e1);
        }
    }    
}
