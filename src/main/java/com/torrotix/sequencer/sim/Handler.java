/*
 * Decouples change notices from their delivery: each onSeqChange call queues a marker, and this
 * daemon thread calls the wrapped handler once per marker, in order, until the queue is closed and
 * drained or the thread is interrupted.
 */
package com.torrotix.sequencer.sim;

import com.torrotix.sequencer.SequenceChangeHandler;

class Handler extends Thread implements SequenceChangeHandler {
    private final SequenceChangeHandler handler;
    private final CloseQueue<Object> queue;


    Handler(final SequenceChangeHandler handler) {
        this.handler = handler;
        queue = new CloseQueue<Object>();
        setName("ZKLogMem-handler-" + SequencerSim.counter.incrementAndGet());
        setDaemon(true);
    }


    public void run() {
        try {
            while (true) {
                if (queue.take() == null) {
                    return;
                }
                handler.onSeqChange();
            }
        }
        catch (InterruptedException e) {
            return;
        }
    }


    /**
     * After close, the queue's put throws IllegalStateException, so late notices fail here.
     */
    public void onSeqChange() {
        queue.put(new Object());
    }


    void close() {
        queue.close();
    }
}
