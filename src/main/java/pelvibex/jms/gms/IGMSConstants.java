/*
 * Integer codes for the GMS object kinds; MAX_GMS_OBJECT_TYPE is one past the highest code, which
 * gives seven kinds.
 */
package pelvibex.jms.gms;

public interface IGMSConstants
{
    int QUEUE_OBJECT           = 0;
    int QUEUE_RECEIVER_OBJECT  = 1;
    int QUEUE_BROWSER_OBJECT   = 2;
    int QUEUE_READER_OBJECT    = 3;
    int TOPIC_OBJECT           = 4;
    int TOPIC_SUBSCRIBER_OBJECT = 5;
    int TOPIC_BROWSER_OBJECT   = 6;
    int MAX_GMS_OBJECT_TYPE    = 7;
}
