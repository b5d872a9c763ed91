/*
 * Simulates a sequencer in memory. add schedules each payload to enter the adds queue after a
 * random 20 to 74 ms delay. The Processor thread turns queued payloads into sorted entries and
 * notifies per-handler threads, while readers copy entries out of the synchronized map. Pending
 * timer tasks are tracked in addFutures, so reads and stop can first wait for them through sync.
 * Instances come from create, which starts the processor thread; start does nothing, and after
 * stop, add and setHandler throw IllegalStateException.
 */
package com.torrotix.sequencer.sim;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqEntryResult;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.SeqId;
import com.torrotix.sequencer.SequenceChangeHandler;
import com.torrotix.sequencer.SequenceGapException;
import com.torrotix.sequencer.Sequencer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SequencerSim implements Sequencer {
    static final Logger log = Logger.getLogger(SequencerSim.class);
    /**
     * Shared numbering for the names of processor and handler threads.
     */
    static final AtomicLong counter = new AtomicLong();

    private static final int MIN = 20;
    private static final int MAX = 75;

    /**
     * Holds all applied entries in SeqId order; reads that iterate lock the map itself, as the
     * synchronized wrapper requires.
     */
    private final SortedMap<SeqId, SeqEntry> entries = Collections
            .synchronizedSortedMap(new TreeMap<SeqId, SeqEntry>());
    private final CloseQueue<byte[]> adds = new CloseQueue<byte[]>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
    /**
     * Maps a per-add key to its timer future while the add is pending; the task removes its own
     * key once it has put the payload.
     */
    private final Map<Object, Future<?>> addFutures = Collections
            .synchronizedMap(new HashMap<Object, Future<?>>());

    private final Processor processor = new Processor(entries, adds, handlers);
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("ZKLogMem-timer", NamedThreadFactory.ThreadMode.DAEMON));

    private final Random rand = new Random();


    @SuppressWarnings("unused")
    private final Object finalizer = new Object() {
        protected void finalize() {
            executor.shutdownNow();
            processor.interrupt();
            for (Handler t : handlers) {
                t.interrupt();
            }
        }
    };


    public static SequencerSim create() {
        SequencerSim sim = new SequencerSim();
        sim.processor.start();
        return sim;
    }


    private SequencerSim() {
    }


    /**
     * Each handler gets its own thread, so a slow handler does not delay the processor or the
     * other handlers.
     */
    public synchronized void setHandler(SequenceChangeHandler handler) {
        if (adds.isClosed()) {
            throw new IllegalStateException("closed");
        }

        Handler h = new Handler(handler);
        h.start();
        handlers.add(h);
    }


    public synchronized void add(final byte[] data) throws InterruptedException {
        if (adds.isClosed()) {
            throw new IllegalStateException("closed");
        }

        final Object key = new Object();
        Runnable r = new Runnable() {
            // The task is synchronized on itself, so its body cannot run until add leaves the
            // block that registers its future.
            public synchronized void run() {
                try {
                    adds.put(data);
                    addFutures.remove(key);
                }
                catch (Throwable t) {
                    log.error("Error in scheduled add", t);
                }
            }
        };
        synchronized (r) {
            int delay = randDelay();
            ScheduledFuture<?> f = executor.schedule(r, delay, TimeUnit.MILLISECONDS);

            // holding r's lock keeps the task from removing its key before it is registered
            if (!f.isDone()) {
                // A task that already finished has made its removal, so storing its key would
                // leave it in the map for good.
                addFutures.put(key, f);
            }
        }
    }


    /**
     * Waits for pending adds, then feeds the matching entries to the sink and reports their count;
     * a gap becomes a gap result instead of an exception.
     */
    public SeqEntryResult getEntriesSince(SeqId id, SeqEntrySink sink) throws IOException {
        try {
            List<SeqEntry> entries = getEntriesSince0(id);
            for (SeqEntry e : entries) {
                sink.add(e);
            }
            return SeqEntryResult.createWithCount(entries.size());
        }
        catch (SequenceGapException e) {
            return SeqEntryResult.createWithGap();
        }
    }


    public void start() {
    }


    public synchronized void stop() {
        executor.shutdown();
        // Wait for adds still on the timer, then close adds and join the processor before closing
        // handler queues. That way every accepted add is applied, and its notices are queued while
        // handlers still accept them.
        sync();
        adds.close();

        boolean interrupted = false;
        // The join is retried until the processor has exited; an interrupt is remembered and
        // restored at the end instead of cutting shutdown short.
        while (true) {
            try {
                processor.join();
                break;
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }

        List<Handler> handlerThreadsCopy = new ArrayList<Handler>(handlers);
        for (Handler h : handlerThreadsCopy) {
            h.close();
        }

        for (Handler h : handlerThreadsCopy) {
            while (true) {
                try {
                    h.join();
                    break;
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public int copySection(int offset, int length, SeqEntrySink sink) throws IOException {
        // A length of -1 means no limit; any other negative length is rejected.
        if (length < -1) {
            throw new IllegalArgumentException();
        }
        if (length == 0) {
            return 0;
        }
        if (length == -1) {
            length = Integer.MAX_VALUE;
        }
        synchronized (entries) {
            // A negative offset counts back from the end: with 10 entries, offset -3 becomes 7 and
            // the last three are copied, while -15 is clamped to 0.
            if (offset < 0) {
                offset = Math.max(entries.size() + offset, 0);
            }

            Iterator<SeqEntry> itr = entries.values().iterator();
            // An offset past the end leaves the iterator exhausted, so nothing is copied and 0 is
            // returned.
            for (int i = 0; i < offset && itr.hasNext(); i++) {
                itr.next();
            }

            int n = 0;
            for (; n < length && itr.hasNext(); n++) {
                sink.add(itr.next());
            }
            return n;
        }
    }


    private List<SeqEntry> getEntriesSince0(SeqId id) throws SequenceGapException {
        List<SeqEntry> result = new ArrayList<SeqEntry>();
        // Pending timer tasks are waited for before the map lock is taken, not while it is held.
        sync();

        synchronized (entries) {
            SortedMap<SeqId, SeqEntry> tail;
            if (id == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No id provided; returning all entries");
                }
                // With no id, every entry is returned.
                tail = entries;
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Returning entries since " + id);
                }
                tail = entries.tailMap(id);
            }

            Iterator<SeqEntry> itr = tail.values().iterator();
            // The first tail entry decides. If its seq equals id's seq, the caller already has it
            // and it is skipped; otherwise it is kept unless the numbers jump. With id seq 5, a
            // first seq of 6 is kept, while 8 gives 8 - 1 > 5 and a gap.
            if (id != null && itr.hasNext()) {
                SeqEntry e = itr.next();
                int seq = e.getSeq();

                if (seq != id.getSeq()) {
                    // id isn't in the entries but do we have a gap?
                    if (seq - 1 > id.getSeq()) {
                        throw new SequenceGapException();
                    }

                    result.add(e);
                }
            }

            while (itr.hasNext()) {
                result.add(itr.next());
            }
        }
        return result;
    }


    private int randDelay() throws InterruptedException {
        if (!Thread.holdsLock(this)) {
            throw new RuntimeException("not locked");
        }
        // nextInt(55) yields 0 to 54, so the delay is 20 to 74 ms.
        return MIN + rand.nextInt(MAX - MIN);
    }


    /**
     * Waits for all pending adds to complete.
     */
    private void sync() {
        // Interrupts during waiting are remembered and restored after the loop, so sync still
        // waits out every add in its snapshot.
        boolean interrupted = false;

        List<Future<?>> copy;
        synchronized (addFutures) {
            // Copying under the map's lock gives a stable snapshot; adds registered after this
            // point are not waited for.
            copy = new ArrayList<Future<?>>(addFutures.values());
        }

        for (Future<?> f : copy) {
            while (true) {
                try {
                    f.get();
                    break;
                }
                catch (ExecutionException e) {
                    log.error("add failed", e);
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
