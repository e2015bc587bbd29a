/*
 * Holds compile-time boolean switches, one per client, message, helper or security component;
 * SYSTEMMONITOR is the only one set to true.
 */
package pelvibex.jms.services;

/**
 * These are static final boolean constants, so each value is copied into every class that reads it
 * when that class is compiled. Flipping a flag therefore takes a rebuild of those classes, not
 * just this one.
 */
public class DebugFlags {
    // flags for client components

    public final static boolean ConnectionFactoryProxy		= false;
    public final static boolean ConnectionProxy				= false;

    public final static boolean SessionProxy					= false;

    public final static boolean DestinationProxy				= false;
    public final static boolean ProducerProxy					= false;
    public final static boolean ConsumerProxy					= false;
    public final static boolean PelvibexSession				= false;
    public final static boolean ReceiveWorker					= false;
    public final static boolean PelvibexConnection				= false;
    public final static boolean PelvibexQueueBrowser			= false;
    public final static boolean PelvibexConsumerFactory		= false;
    public final static boolean PelvibexNonDurableSubscriber	= false;
    public final static boolean PelvibexDurableSubscriber		= false;
    public final static boolean PelvibexQueueReceiver			= false;

    // flag for messages
    public final static boolean PelvibexBytesMessage			= false;
    public final static boolean PelvibexMapMessage				= false;
    public final static boolean PelvibexTextMessage			= false;
    public final static boolean PelvibexObjectMessage			= false;
    public final static boolean PelvibexStreamMessage			= false;
    public final static boolean PelvibexXMLMessage				= false;

    // Helper Flag
    public final static boolean Recycle						= false;
    public final static boolean Helper						= false;

    // Security flag
    public final static boolean Security						= false;

    /**
     * Sits outside the named groups around it. Like every flag except SYSTEMMONITOR, it is off.
     */
    public final static boolean logError						= false;

    // Flag for System Monitor

    public final static boolean SYSTEMMONITOR				= true;

}
