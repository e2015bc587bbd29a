/*
 * Holds a queue's tuning values: the in-memory buffer size, the maximum number of push attempts
 * and the wait between attempts, each read and written through a getter and setter. Values that
 * are never set stay zero.
 */
package pelvibex.jms.gms.qgms.def4;

import pelvibex.jms.config.Config;

public class QGMSQueueConfiguration extends Config {
    private int inMemoryBufferSize;
    private long waitBetweenAttempts;
    private int maxPushAttempts;

    public int getInMemoryBufferSize() {
        return inMemoryBufferSize;
    }

    public int getMaxPushAttempts() {
        return maxPushAttempts;
    }

    public long getWaitBetweenAttempts() {
        return waitBetweenAttempts;
    }

    public void setInMemoryBufferSize(int inMemoryBufferSize) {
        this.inMemoryBufferSize = inMemoryBufferSize;
    }

    public void setMaxPushAttempts(int maxPushAttempts) {
        this.maxPushAttempts = maxPushAttempts;
    }

    public void setWaitBetweenAttempts(long waitBetweenAttempts) {
        this.waitBetweenAttempts = waitBetweenAttempts;
    }
}
