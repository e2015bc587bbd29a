/*
 * Serializable packet holding queue indexes, set through one setter and read back as persistent
 * and non-persistent indexes.
 */
package pelvibex.jms.services.ptp;

import pelvibex.jms.services.ISerializable;

public interface IQueueIndexPacket extends ISerializable
{
    public void setIndex(IQueueIndex index);

    public IQueueIndex getPersistentIndex();

    public IQueueIndex getNonPersistentIndex();

}
