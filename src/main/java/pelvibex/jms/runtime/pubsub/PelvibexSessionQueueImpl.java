package pelvibex.jms.runtime.pubsub;

/**
 * Per-session packet queue. Available packets form a singly linked list from head to tail. In a
 * transacted queue, popped packets move to a second list until commit or rollback. All lists and
 * counters are guarded by this object's monitor, and waiting threads sleep on that same monitor.
 */
public class PelvibexSessionQueueImpl implements IPelvibexSessionQueue {

    /**
     * These values rank the total buffered bytes against the two thresholds; computeState picks
     * one.
     */
    private static final int STATE_BELOW = -1;
    private static final int STATE_NORMAL = 0;
    private static final int STATE_ABOVE = 1;

    private int upperThreshold = 0;
    private int lowerThreshold = 0;

    private boolean transacted = false;

    private int bufferSize = 0;

    /**
     * Starts below, so the first push that takes the total past upperThreshold fires
     * onUpperTransition.
     */
    private int state = STATE_BELOW;

    private StateChangeListener stateChangeListener = null;

    /**
     * Number of threads inside awaitSignal. notifyWaiters uses it to skip notification when nobody
     * waits.
     */
    private int waiterCount = 0;

    /**
     * Volatile so that isClosed and the fast paths of waitForStart and waitForStop can read these
     * flags without the lock.
     */
    private volatile boolean closed = false;
    private volatile boolean started = false;

    private int availableCount = 0;

    private PelvibexSessionQPacket head = null;
    private PelvibexSessionQPacket tail = null;

    /**
     * Packets popped from a transacted queue wait here, in pop order. Commit drops them; rollback
     * puts them back ahead of head.
     */
    private int unackedCount = 0;
    private int unackedBytes = 0; //applies only for transacted.
    private PelvibexSessionQPacket unackedHead = null;
    private PelvibexSessionQPacket unackedTail = null;

    public PelvibexSessionQueueImpl (boolean transacted) {
        this.transacted = transacted;
    }
    
    /**
     * Tells whether Queue's state is started or not.
     */
    @Override
    synchronized public boolean isStarted () {
        return started;
    }

    /**
     * Not synchronized; this relies on closed being volatile.
     */
    @Override
    public boolean isClosed () {
        return closed;
    }

    /**
     * Get the length of queue, packets in queue.
     */
    @Override
    synchronized public int getAvailableLength () {
        return availableCount;
    }


    @Override
    synchronized public int getUnackedLength () {
        return unackedCount;
    }

    /**
     * Get the total length of available and unacked packets.
     */
    @Override
    synchronized public int getTotalLength () {
        return availableCount + unackedCount;
    }

    /**
     * Returns the size of buffer in the queue (calculated as by sum of length
     * of packets in the queue.)
     */
    @Override
    synchronized public int getTotalBufferSize () {
        return bufferSize;
    }

    /**
     * Returns the buffer size above which the queue is in its upper state.
     */
    @Override
    synchronized public int getTotalUpperBuffSizeThreshold () {
        return upperThreshold;
    }

    /**
     * Returns the buffer size below which the queue is in its lower state.
     */
    @Override
    synchronized public int getTotalLowerBuffSizeThreshold () {
        return lowerThreshold;
    }

    /**
     * Get the queue state change listener. Listener is notified when queue
     * reaches one of its state.
     */
    @Override
    public StateChangeListener getStateChangeListener () {
        return stateChangeListener;
    }

    @Override
    synchronized public void setTotalUpperBuffSizeThreshold (int size) {
        upperThreshold = size;
        notifyWaiters();
    }

    @Override
    synchronized public void setTotalLowerBuffSizeThreshold (int size) {
        lowerThreshold = size;
        notifyWaiters();
    }

    @Override
    synchronized public void setStateChangeListener (StateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Overloaded method. Pushes a packet in queue.
     *
     * @param m_key
     * @param m_value
     * @param m_dataSize
     * @param toHead
     */
    @Override
    public void push (ISubscriber m_key, Object m_value, int m_dataSize, boolean toHead) {
        // The packet is built outside the lock; only linking and counting happen under it.
        boolean trigger = false;
        PelvibexSessionQPacket packet = new PelvibexSessionQPacket();
        packet.m_key = m_key;
        packet.m_value = m_value;
        packet.m_dataSize = m_dataSize;

        synchronized (this) {
            if (toHead) {
                enqueueHead(packet);
            } else {
                enqueueTail(packet);
            }
            availableCount++;
            bufferSize += m_dataSize;

            // Once above, push stops recomputing the state. So onUpperTransition fires on the
            // crossing only, not on every push while above. Only pop, commit and clear bring the
            // state down.
            if (state != STATE_ABOVE) {
                state = computeState();
                if (state == STATE_ABOVE)
                    trigger = true;
            }

            notifyWaiters();

            // The listener runs while this monitor is held, so it must not wait on another thread
            // that needs this queue.
            if (trigger && stateChangeListener != null)
                stateChangeListener.onUpperTransition();
        }
    }

    /**
     * Returns the packet from queue. This thread blocks or all no of attept to
     * retrieve packet till timeout period.
     * <p>
     * NOTE : Subscriber's parameter filter messages and only return
     * those message mark for requested subscriber.
     * </p>
     *
     * @param timeout
     */
    @Override
    public PelvibexSessionQPacket pop (long timeout) {
        return pop(null, timeout);
    }

    /**
     * Overloaded method. Retrieves a packet for any subscriber without blocking.
     */
    @Override
    public PelvibexSessionQPacket pop () {
        return pop(null);
    }

    /**
     * Retrieve the next packet from queue for given subscriber. Packets meant
     * for other subscribers stay in the queue. The thread keeps on blocking
     * for set period of time for a packet meant for subscriber.
     *
     * @param subscriber Subscriber for whom data is to be retrieved.
     * @param timeout    Max period of time, thread can block on session queue.
     * @return Packet extracted
     */
    @Override
    public PelvibexSessionQPacket pop (ISubscriber subscriber, long timeout) {
        PelvibexSessionQPacket packet;

        packet = pop(subscriber);
        if (packet != null) {
            return packet;
        }

        // A timeout of 0 waits until a packet arrives or the queue closes.
        boolean forever = timeout == 0;
        long delay = timeout;
        long startTime = 0;

        if (!forever)
            startTime = System.currentTimeMillis();

        while (!closed) {
            packet = pop(subscriber);
            if (packet != null) {
                return packet;
            }
            // The check is repeated under the lock before waiting. Push and start notify under
            // this same monitor, so a packet added after the unlocked check still wakes this wait.
            synchronized (this) {
                packet = pop(subscriber);
                if (packet != null) {
                    return packet;
                }
                awaitSignal(delay);
            }
            if (Thread.currentThread().isInterrupted())
                return null;
            if (forever)
                continue;

            // Example: timeout 500 and 200 ms already spent leaves delay 300 for the next wait.
            delay = timeout - (System.currentTimeMillis() - startTime);
            if (delay <= 0) {
                return null;
            }
        }

        // Reached only after close; the caller gets null, the same as on timeout.
        return null;
    }

    /**
     * Retrieve a packet from queue. If queue is marked closed, or not running
     * or does not have a packet mark for requested subscriber, returns
     * <code>null</code>.
     * <p>
     * NOTE : Subscriber's parameter filter messages and only return
     * those message mark for requested subscriber.
     * </p>
     *
     * @param subscriber Subscriber for whom data is to be retrieved.
     */
    @Override
    synchronized public PelvibexSessionQPacket pop (ISubscriber subscriber) {
        // A stopped queue hands out nothing, even with packets buffered.
        if (closed || !started)
            return null;

        int oldState = state;
        PelvibexSessionQPacket packet = dequeueForDelivery(subscriber);

        // The state is recomputed, and onLowerTransition fired, only when the value is a
        // PelvibexTopicDispatchJob. Other values leave the state as it was.
        if (packet != null && (packet.m_value instanceof PelvibexTopicDispatchJob)) {
            ((_PelvibexJob) packet.m_value).checkRecover();
            state = computeState();
            boolean trigger = oldState != STATE_BELOW && state == STATE_BELOW;
            if (trigger && stateChangeListener != null)
                stateChangeListener.onLowerTransition();
        }

        return packet;
    }

    /**
     * Commits current batch of packets retrieved from queue and ACKed.
     * Applicable only for Transacted Session Queues.
     */
    @Override
    public void commit () {
        synchronized (this) {
            if (unackedCount == 0)
                return;
            // While unacked, the popped bytes stayed in bufferSize; they leave it only here.
            bufferSize -= unackedBytes;
            unackedCount = 0;
            unackedBytes = 0;
            unackedHead = null;
            unackedTail = null;

            int oldState = state;
            state = computeState();
            boolean trigger = oldState != STATE_BELOW && state == STATE_BELOW;
            if (!trigger)
                return;
        }

        // Here the listener is called after the monitor is released, unlike in push and pop.
        if (stateChangeListener != null)
            stateChangeListener.onLowerTransition();
    }


    /**
     * Rolls back current batch of packets retrieved from queue and ACKed,
     * Applicable only for Transacted Session Queues.
     */
    @Override
    synchronized public void rollback () {
        // A non-transacted queue never fills the unacked list, so there this returns at once.
        if (unackedCount == 0)
            return;
        PelvibexSessionQPacket ptr = unackedHead;
        while (ptr != null) {
            ((_PelvibexJob) ptr.m_value).recover();
            ptr = ptr.m_next;
        }

        availableCount += unackedCount;
        if (!transacted)
            bufferSize += unackedBytes;
        // an empty available list gets its tail from the rolled back packets
        if (tail == null)
            tail = unackedTail;
        // This must run before head is overwritten. The rolled-back packets go ahead of the
        // available ones in their original order, so they are popped first. Example: unacked A,B
        // and available C give A,B,C.
        unackedTail.m_next = head;
        head = unackedHead;
        unackedCount = 0;
        unackedBytes = 0;
        unackedHead = null;
        unackedTail = null;

        notifyWaiters();
    }

    /**
     * Marks the queue state as started.
     */
    @Override
    synchronized public void start () {
        started = true;
        notifyWaiters();
    }

    /**
     * Marks the queue state as stoped.
     */
    @Override
    synchronized public void stop () {
        started = false;
        notifyWaiters();
    }

    /**
     * Blocks the thread till the time queue not got started.
     */
    @Override
    public void waitForStart () {
        // Fast path without the lock; the loop below checks again under it.
        if (closed || started)
            return;

        synchronized (this) {
            while (!closed && !started && !Thread.currentThread().isInterrupted()) {
                // Woken by start, close, recheckState or a threshold setter.
                awaitSignal(0);
            }
        }
    }


    /**
     * Waits for the Queue's running state to be false. This is to ensure that
     * the pop thread is not working anymore and queue could be stopped. Waits
     * for an interval of timeout parameters and then returns if queue not
     * stopped before that.
     *
     * @param timeout Max period, irrespective of queue's state.
     * @return <code>true</code> if Queue stopped within timeout else
     * <code>false</code>.
     */
    @Override
    public boolean waitForStop (long timeout) {
        // A queue that is already stopped or closed counts as stopped.
        if (closed || !started)
            return true;

        boolean forever = timeout == 0;
        long delay = timeout;
        long startTime = 0;

        if (!forever)
            startTime = System.currentTimeMillis();

        synchronized (this) {
            while (started && !closed) {
                awaitSignal(delay);
                if (Thread.currentThread().isInterrupted())
                    return false;
                if (forever)
                    continue;

                // Same deadline arithmetic as in pop: delay is whatever is left of timeout since
                // startTime.
                delay = timeout - (System.currentTimeMillis() - startTime);
                if (delay <= 0)
                    return false;
            }

            return true;
        }
    }


    /**
     * Removes all packets from queue.
     */
    @Override
    synchronized public void clear () {
        boolean trigger;
        synchronized (this) {
            availableCount = 0;
            head = null;
            tail = null;
            unackedBytes = 0;
            unackedCount = 0;
            unackedHead = null;
            unackedTail = null;
            bufferSize = 0;
            // Fires onLowerTransition once if the queue was normal or above; a queue already below
            // stays silent.
            trigger = state != STATE_BELOW;
            state = STATE_BELOW;
        }

        if (trigger && stateChangeListener != null)
            stateChangeListener.onLowerTransition();
    }

    /**
     * Removes all packet for given subscriber from queue.
     *
     * @param subscriber
     */
    @Override
    public void clear (ISubscriber subscriber) {
        int oldState;
        boolean started;
        synchronized (this) {
            oldState = state;
            started = this.started;
            // pop returns null on a stopped queue, so started is forced on while draining and then
            // restored. The local variable keeps the value the caller had.
            this.started = true;

            // In a transacted queue each popped packet lands in the unacked list; removeUnackedFor
            // then drops the subscriber's unacked packets.
            while (pop(subscriber) != null)
                ;

            removeUnackedFor(subscriber);

            if (!started)
                this.started = false;

            state = computeState();
            boolean trigger = oldState != STATE_BELOW && state == STATE_BELOW;
            if (!trigger)
                return;
        }

        if (stateChangeListener != null)
            stateChangeListener.onLowerTransition();
    }

    /***************************
     * Cleanup
     ***************************/

    /**
     * Closes the queue, and set closed flag to <code>true</code>. No packet
     * can be popped from queue then on.
     */
    @Override
    synchronized public void close () {
        // closed is set before clear, so a pop woken by notifyWaiters sees it and returns null.
        closed = true;
        clear();
        notifyWaiters();
    }

    /**
     * Wakes up the threads waiting on the queue so that they check its state again.
     */
    @Override
    synchronized public void recheckState () {
        notifyWaiters();
    }

    /***************************
     * Private Queue Methods
     ***************************/
    private void enqueueHead(PelvibexSessionQPacket packet) {
        if (head == null) {
            tail = packet;
            head = packet;
        } else {
            packet.m_next = head;
            head = packet;
        }
    }

    private void enqueueTail(PelvibexSessionQPacket packet) {
        if (tail == null) {
            tail = packet;
            head = packet;
        } else {
            tail.m_next = packet;
            tail = packet;
        }
    }

    /**
     * Example: lower 100 and upper 1000 give below for 99, normal from 100 to 1000, and above for
     * 1001. Both ends of the normal band are inclusive.
     */
    private int computeState() {
        int computedSize = bufferSize;
        if (computedSize < lowerThreshold) {
            return STATE_BELOW;
        }
        if (computedSize > upperThreshold) {
            return STATE_ABOVE;
        }
        return STATE_NORMAL;
    }

    /**
     * One waiter needs only notify. With several, notifyAll is used because they may be waiting
     * for different subscribers or conditions.
     */
    private void notifyWaiters() {
        if(waiterCount > 0) {
            if (waiterCount > 1) {
                notifyAll();
            } else {
                notify();
            }
        }
    }

    /**
     * A non-transacted pop releases its bytes at once. A transacted pop keeps them in bufferSize
     * and also adds them to unackedBytes, until commit or rollback.
     */
    private PelvibexSessionQPacket dequeueForDelivery(ISubscriber subscriber) {
        PelvibexSessionQPacket packet = pollPacket(subscriber);
        if (packet == null)
            return null;

        if (!transacted) {
            bufferSize -= packet.m_dataSize;
            return packet;
        }

        packet.m_next = null;
        if (unackedTail == null) {
            unackedTail = packet;
            unackedHead = packet;
        } else {
            unackedTail.m_next = packet;
            unackedTail = packet;
        }
        unackedCount++;
        unackedBytes += packet.m_dataSize;
        return packet;
    }

    /**
     * A count of 0 skips the scan; a null subscriber takes the first deliverable packet.
     */
    private PelvibexSessionQPacket pollPacket(ISubscriber subscriber) {
        if (availableCount == 0)
            return null;

        if (subscriber == null)
            return pollAnyPacket();

        return pollPacketFor(subscriber);
    }

    /**
     * Packets whose subscriber cannot take delivery now are skipped and keep their place.
     * Unlinking updates head, tail and the predecessor, so removal works at any position.
     */
    private PelvibexSessionQPacket pollAnyPacket() {
        PelvibexSessionQPacket packet = head;
        PelvibexSessionQPacket prev = null;
        while (packet != null) {
            if (packet.m_key.canDeliver()) {
                if (packet == head)
                    head = packet.m_next;
                if (packet == tail)
                    tail = prev;
                if (prev != null)
                    prev.m_next = packet.m_next;
                availableCount--;
                return packet;
            }

            prev = packet;
            packet = packet.m_next;
        }

        return null;
    }

    /**
     * Subscribers are matched by reference identity, not equals.
     */
    private PelvibexSessionQPacket pollPacketFor(ISubscriber subscriber) {
        PelvibexSessionQPacket packet = head;
        PelvibexSessionQPacket prev = null;
        while (packet != null) {
            if (packet.m_key == subscriber) {
                if (packet == head)
                    head = packet.m_next;
                if (packet == tail)
                    tail = prev;
                if (prev != null)
                    prev.m_next = packet.m_next;
                availableCount--;
                return packet;
            }

            prev = packet;
            packet = packet.m_next;
        }

        return null;
    }

    /**
     * An interrupt ends only this wait. wait clears the interrupt status and it is set again, so
     * the calling loop can stop; waiterCount is restored either way.
     */
    private void awaitSignal(long timeout) {
        try {
            waiterCount++;
            wait(timeout);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            waiterCount--;
        }
    }

    /**
     * A null subscriber removes nothing. Each removed packet is taken off both bufferSize and
     * unackedBytes, matching how a transacted pop counted it.
     */
    private void removeUnackedFor(ISubscriber subscriber) {
        if (subscriber == null)
            return;
        PelvibexSessionQPacket ptr = unackedHead;
        PelvibexSessionQPacket prev = null;
        while (ptr != null) {
            if (ptr.m_key == subscriber) {
                if (ptr == unackedHead) {
                    unackedHead = ptr.m_next;
                }
                if (ptr == unackedTail)
                    unackedTail = prev;
                if (prev != null) {
                    prev.m_next = ptr.m_next;
                }
                unackedCount--;
                bufferSize -= ptr.m_dataSize;
                unackedBytes -= ptr.m_dataSize;
            } else {
                prev = ptr;
            }
            ptr = ptr.m_next;
        }
    }

}
