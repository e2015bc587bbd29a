package pelvibex.jms.services.msg;

import pelvibex.jms.util.IMeasureableResource;

/**
 * This interface is implemented by all objects which will
 * be inserted in the messaging engine. These items can be either
 * ServerSideMessage (AbstractMessage) or a job packet PSICommand
 */
public interface IMessageNode extends IMeasureableResource
{

    /**
     * This node represents a message.
     */
    public static final byte MESSAGE = 1;

    /**
     * This node represents a temporary PSI connection creation
     * command to be sent for criticalConsumers ONLY, if they get
     * attached to different MC than they were previously connected to.
     */
    public static final byte TEMPORARY_PSI = 2;

    /**
     * This node represents a job packet which will be added in a
     * synchronous queue of the engine on seeing a message being added.
     */
    public static final byte RE_ADD_SYNCJOB = 3;

    public byte getNodeType();
}
