/*
 * Stand-in for com.pelvibex.fw.events.PelvibexEvent of the maker's framework (not available): the
 * base management event with a type, a source (an ObjectName), a time stamp, a sequence number
 * and an optional message.
 */
package com.pelvibex.fw.events;

import java.io.Serializable;

public class PelvibexEvent implements Serializable
{
    private String m_type;
    private Object m_source;
    private long m_timeStamp;
    private long m_sequenceNumber;
    private String m_message;

    public PelvibexEvent(String type, Object source, long timeStamp)
    {
        this(type, source, timeStamp, 0, null);
    }

    public PelvibexEvent(String type, Object source, long timeStamp, long sequenceNumber)
    {
        this(type, source, timeStamp, sequenceNumber, null);
    }

    /**
     * The type is the framework's "Pelvibex." followed by the given one: "mq.destination.queue"
     * gives "Pelvibex.mq.destination.queue", the form the events' readers match.
     */
    public PelvibexEvent(String type, Object source, long timeStamp, long sequenceNumber, String message)
    {
        m_type = "Pelvibex." + type;
        m_source = source;
        m_timeStamp = timeStamp;
        m_sequenceNumber = sequenceNumber;
        m_message = message;
    }

    public String getType()
    {
        return m_type;
    }

    public Object getSource()
    {
        return m_source;
    }

    public void setSource(Object source)
    {
        m_source = source;
    }

    public long getTimeStamp()
    {
        return m_timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        m_timeStamp = timeStamp;
    }

    public long getSequenceNumber()
    {
        return m_sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber)
    {
        m_sequenceNumber = sequenceNumber;
    }
}
