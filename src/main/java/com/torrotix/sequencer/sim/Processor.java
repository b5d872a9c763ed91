/*
 * Runs as the single daemon thread that applies queued adds. It takes each payload from the shared
 * adds queue, stores it in the shared sorted map under a newly built id, then notifies every
 * handler in random order. It exits once adds is closed and empty, or on interrupt.
 */
package com.torrotix.sequencer.sim;

import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqId;
import com.torrotix.sequencer.SequenceChangeHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.UUID;

import org.apache.log4j.Logger;

class Processor extends Thread {
    private static final Logger log = SequencerSim.log;

    private final SortedMap<SeqId, SeqEntry> entries;
    private final CloseQueue<byte[]> adds;
    private final List<Handler> handlers;
    private int counter;


    Processor(final SortedMap<SeqId, SeqEntry> entries, final CloseQueue<byte[]> adds,
              final List<Handler> handlers) {
        this.entries = entries;
        this.adds = adds;
        this.handlers = handlers;
        setName("ZKLogMem-processor-" + SequencerSim.counter.incrementAndGet());
        setDaemon(true);
    }


    public void run() {
        try {
            while (true) {
                byte[] data = adds.take();
                if (data == null) {
                    return;
                }
                updateLog(data);
                sendNotifications();
            }
        }
        catch (InterruptedException e) {
            return;
        }
    }


    void updateLog(byte[] data) {
        // update the log
        int seq = counter++;
        String name = String.format("_c_%s-commit:%010d", UUID.randomUUID(), seq);

        SeqId id = new SeqId(name);
        SeqEntry entry = new SeqEntry(id, data);
        entries.put(id, entry);
        if (log.isDebugEnabled()) {
            log.debug("Added node " + name);
        }
    }


    void sendNotifications() {
        // deliver notices
        List<SequenceChangeHandler> copy = new ArrayList<SequenceChangeHandler>(handlers);
        // Shuffling varies which handler is notified first on each add.
        Collections.shuffle(copy);
        for (SequenceChangeHandler h : copy) {
            h.onSeqChange();
        }
        if (log.isDebugEnabled()) {
            log.debug("Notifcation sent to " + copy.size() + " handlers");
        }
    }
}
