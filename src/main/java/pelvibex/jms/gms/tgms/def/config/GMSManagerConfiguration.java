package pelvibex.jms.gms.tgms.def.config;

import pelvibex.jms.config.Config;

/** <code>GMSManagerConfiguration</code> configuration class for the GMS manager
  */
public class GMSManagerConfiguration extends Config
{

	/**
	 * Stored as given with no range check, so zero or negative values are accepted.
	 */
	private int maxBufferSize;
    
    public int getMaxBufferSize()
    {
        return maxBufferSize;
    }

    /**
     * Set the maximum buffer size.
     */
    public void setMaxBufferSize(int maxBufferSize)
    {
        this.maxBufferSize = maxBufferSize;
    }

}
