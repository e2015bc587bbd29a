/*
 * Declares a session-level message queue that is filled per subscriber. push takes a subscriber, a
 * message, its byte size and an activate flag. The pop variants return a PelvibexSessionQPacket,
 * optionally for one subscriber and bounded by a timeout. It also declares commit and rollback,
 * start and stop with waits, clearing, closing, length and buffer-size queries, upper and lower
 * buffer thresholds, and a StateChangeListener.
 */
package pelvibex.jms.runtime.pubsub;

public interface IPelvibexSessionQueue
{
    public void push(ISubscriber subscriber, Object message, int messageSize, boolean activate);

    public PelvibexSessionQPacket pop(long nTimeOut);

    public PelvibexSessionQPacket pop();


    public PelvibexSessionQPacket pop(ISubscriber subscriber, long nTimeOut);
    public PelvibexSessionQPacket pop(ISubscriber subscriber);


    public void commit();

    public void rollback();


    public void start();

    public void stop();

    public void waitForStart();

    public boolean waitForStop(long nTimeOut);

    public void recheckState();


    public void clear();

    public void clear(ISubscriber subscriber);


    public void close();


    public boolean isStarted();

    public boolean isClosed();


    public int getAvailableLength();

    public int getUnackedLength();

    public int getTotalLength();


    public int getTotalBufferSize();


    public int getTotalUpperBuffSizeThreshold();

    public void setTotalUpperBuffSizeThreshold(int val);

    public int getTotalLowerBuffSizeThreshold();

    public void setTotalLowerBuffSizeThreshold(int val);

    public void setStateChangeListener(StateChangeListener listener);

    public StateChangeListener getStateChangeListener();
}
