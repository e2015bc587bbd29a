/*
 * Holds two integer settings, a maximum buffer size and a purging block size, as plain get/set
 * pairs on top of the base Config; each reads 0 until its setter is called.
 */
package pelvibex.jms.gms.tgms.rdbms.config;

import pelvibex.jms.config.Config;

public class GMSManagerConfig extends Config
{
    public GMSManagerConfig() {

    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    public int getBlockSizeForPurging() {
        return blockSizeForPurging;
    }

    public void setMaxBufferSize(int value) {
        maxBufferSize = value;
    }

    public void setBlockSizeForPurging(int value) {
        blockSizeForPurging = value;
    }

    private int maxBufferSize;
    private int blockSizeForPurging;
}
