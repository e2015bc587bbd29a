package pelvibex.jms.events;

import com.pelvibex.fw.events.PelvibexEvent;

import java.util.Date;

/**
 * The Resource usage event holds information rleated to the Pelvibex MQ server memory usage 
 * during each notification.
 * 
 */
public class JMSResourceEvent extends PelvibexEvent
{
    public static final String EVENT_TYPE_PREFIX = "Resource";
	
	/**
	 * Memory values are in bytes, as toString labels them. No field here is derived from another;
	 * callers set each value separately.
	 */
	private long totalMemory;
	private long consumedMemory;
	
	private long maxMemory; //total server max Memory
	private float thresholdRatio; //The factor with which is to be checked.
	private long maxAllowedMemory;
	private String memMessage;
	
	
	/**
	 * The event timestamp is taken at construction time.
	 */
	public JMSResourceEvent(Object source)
    {
        super( EVENT_TYPE_PREFIX, source, System.currentTimeMillis() );
    }
    
    /**
     * @param source such as a server
     * @param timestamp the time at which the event occured
     */
    public JMSResourceEvent( Object source, long timestamp )
    {
        super( EVENT_TYPE_PREFIX, source, timestamp );
    }
    
    /**
     * @param source such as a server
     * @param timestamp the time at which the event occured
     * @param expiry time at which unprocessed event will be discard. 0 means never
     */
    public JMSResourceEvent( Object source, long timestamp, long expiry )
    {
        super( EVENT_TYPE_PREFIX, source, timestamp, expiry );
    }
    
    /**
     * @param source such as a server
     * @param timestamp the time at which the event occured
     * @param expiry time at which unprocessed event will be discard. 0 means never
     * @param description a human readable description of the event
     */
	public JMSResourceEvent( Object source, long timestamp, long expiry, String description )
    {
        super( EVENT_TYPE_PREFIX, source, timestamp, expiry, description );
    }
	
	public long getTotalMemory()	{	return totalMemory;	}	
	public long getConsumedMemory(){ return consumedMemory; }	
	public void setTotalMemory(long totalMemory){	this.totalMemory = totalMemory;	}	
	public void setMaxMemory(long maxMemory){	this.maxMemory = maxMemory;	}
	public long getMaxMemory(){	return maxMemory; }
	public void setThresholdRatio(float thresholdRatio){this.thresholdRatio = thresholdRatio;}
	/**
	 * This setter's name differs from its field: it stores maxAllowedMemory, which
	 * getMaxAllowedMemory returns.
	 */
	public void setAllowedMemory(long maxAllowedMemory){ this.maxAllowedMemory = maxAllowedMemory;}
	public void setMemoryMessage(String memMessage){this.memMessage = memMessage;}
	public void setConsumedMemory(long consumedMemory){ this.consumedMemory = consumedMemory;}
	
	/**
	 * This returns the value given to setThresholdRatio. There is no getter named after the ratio.
	 */
	public float getFactor(){ return thresholdRatio;}
	public long getMaxAllowedMemory(){ return maxAllowedMemory;}
	public String getMemMessage(){ return memMessage;}

	/**
	 * The notification time printed is the current time at each call, not the event timestamp, so
	 * repeated calls print different times. totalMemory is not included.
	 */
	public String toString()
    {
        return  "Server Max Memory = " + maxMemory +" Bytes. " 
        +"\nServer Threshold ratio = " + thresholdRatio 
        +"\nServer Max Allowed Memory = " + maxAllowedMemory + " Bytes" 
        +"\nServer used Memory = "+ consumedMemory +" Bytes "
        +"\nServer Message = " + memMessage   
        +"\nTime of Notification = " + new Date();			
    }
}
