package com.torrotix.sequencer.sim;

import java.util.LinkedList;

/**
 * Unbounded FIFO handoff between threads. put rejects null because take returns null to mean
 * closed and drained.
 */
class CloseQueue<T> {
    private LinkedList<T> queue = new LinkedList<T>();
    private boolean closed;


    public synchronized boolean isClosed() {
        return closed;
    }


    /**
     * Adds an object to the queue and notifies takers.
     *
     * @param value
     *            the value to add To a queue
     *
     * @throws NullPointerException
     *             if the value was null
     */
    public synchronized void put(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (closed) {
            throw new IllegalStateException("closed");
        }

        queue.add(value);
        // One added item can satisfy only one taker, so waking one is enough.
        notify();
    }


    /**
     * Waits then removes an object from the queue and returns it.
     *
     * @return the next value removed from the queue or null if the queue is closed and empty
     */
    public synchronized T take() throws InterruptedException {
        while (true) {
            if (queue.isEmpty() && closed) {
                return null;
            }

            if (queue.isEmpty()) {
                wait();
            }
            else {
                return queue.remove();
            }
        }
    }


    /**
     * Indicates that no further puts will occur and allows {@link #take()} to pass over the empty
     * queue.
     */
    public synchronized void close() {
        closed = true;
        // Wakes every blocked taker so each one sees the closed, empty queue.
        notifyAll();
    }
}
