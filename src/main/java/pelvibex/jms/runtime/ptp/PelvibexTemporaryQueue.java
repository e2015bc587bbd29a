/*
 * Temporary queue whose deletion goes through the connection it is bound to, passing its own queue
 * metadata. The one-argument constructor leaves it unbound until setConnection is called.
 */
package pelvibex.jms.runtime.ptp;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.md.QueueMetaData;
import pelvibex.jms.services.ptp.IQueueConnection;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

class PelvibexTemporaryQueue extends PelvibexQueue implements TemporaryQueue
{

    private IQueueConnection connection;

    PelvibexTemporaryQueue(QueueMetaData metaDataInfo) throws PelvibexException
    {
        super(metaDataInfo);
    }

    PelvibexTemporaryQueue(QueueMetaData metaDataInfo, IQueueConnection connection) throws PelvibexException
    {
        super(metaDataInfo);
        this.connection = connection;
    }

    public void delete() throws JMSException
    {
        // An unbound queue cannot be deleted, because no connection is known to remove it.
        if (connection == null)
            throw new IllegalOperationException(PelvibexTemporaryQueue.class,
                    "Trying_to_delete_a_temporary_queue_created_on_some_other_connection");
        else
            connection.deleteTemporaryQueue(this.getMetaData());
    }

    /**
     * Binds or rebinds the queue later; only a connection proxy is accepted here.
     */
    void setConnection(
            PelvibexQueueConnectionProxy connection)
    {

        this.connection = connection;
    }
}
