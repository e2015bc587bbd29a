/*
 * Error codes and message texts for event notification: each ERR_ constant holds a code and the
 * constant without that prefix holds its message text.
 */
package pelvibex.jms.events;

import pelvibex.jms.common.PelvibexErrorCodes;

/**
 * Interface EventErrorCodes declares Error Strings used by Events Notification
 * Framework.
 */
public interface EventErrorCodes extends PelvibexErrorCodes
{
    String ERR_INVLID_EVENT_NAME_ERROR = "INVLID_EVENT_NAME_ERROR";
    String INVLID_EVENT_NAME_ERROR = "Invalid event name encountered.";

    /**
     * These three are codes only, with no matching message constant.
     */
    String EVENT_CONSUMER_RECEIVE_ERROR = "EVENT_CONSUMER_RECEIVE";
    String CREATE_EVENT_CONSUMER_ERROR = "CREATE_EVENT_CONSUMER";
    String SET_EVENT_LISTENER_ERROR = "SET_EVENT_LISTENER";

    String ERR_INVALID_MESSAGE = "INVALID MESSAGE";
    String INVALID_MESSAGE = "message supplied to fromMessage of Event is not valid"+
	                         ", it doesn't have the required properties";
    String ERR_EVENTS_NOT_ENABLED = "EVENTS_NOT_ENABLED";
    String EVENTS_NOT_ENABLED = "Events not enabled in the FMQ server. " +
			        "Please enable events by turning the flag ENABLE_EVENTS to true in the server.cfg";

}
