/*
 * Checks the in-memory SequencerSim and its CloseQueue. Several handlers may be set on the sim
 * before start, and every add notifies each of them, on different threads. After stop, the sim
 * refuses further adds and handlers. CloseQueue keeps handing back items queued before close, then
 * returns null.
 */
package com.torrotix.sequencer.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.torrotix.sequencer.SeqEntry;

public class SequencerSimTest {


    @Test
    public void addsReachEveryHandlerAndAreRead() throws Exception {
        SequencerSim sim = SequencerSim.create();
        final Semaphore[] changes = {new Semaphore(0), new Semaphore(0)};
        final Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int h = i;
            // Unlike SequencerZK, the sim takes more than one handler.
            sim.setHandler(() -> {
                threads[h] = Thread.currentThread();
                changes[h].release();
            });
        }
        sim.start();
        for (byte b = 0; b < 3; b++) {
            sim.add(new byte[] {b});
        }
        // Each handler must receive one notice per add, three in all.
        assertTrue(changes[0].tryAcquire(3, 5, TimeUnit.SECONDS));
        assertTrue(changes[1].tryAcquire(3, 5, TimeUnit.SECONDS));
        assertNotSame(threads[0], threads[1]);

        List<SeqEntry> got = new ArrayList<SeqEntry>();
        assertEquals(3, sim.getEntriesSince(null, got::add).getCount());
        // Bytes are collected into a set, so each add must appear exactly once but not necessarily
        // in add order.
        Set<Byte> data = new HashSet<Byte>();
        for (int i = 0; i < 3; i++) {
            assertEquals(i, got.get(i).getSeq());
            data.add(got.get(i).getData()[0]);
        }
        assertEquals(3, data.size());
        got.clear();
        // Start -1 with limit -1 copies just the last entry, seq 2.
        assertEquals(1, sim.copySection(-1, -1, got::add));
        assertEquals(2, got.get(0).getSeq());

        // An add still on its timer when stop is called is applied, not lost.
        sim.add(new byte[] {3});
        sim.stop();
        // All four entries are copied, including the add made just before stop.
        assertEquals(4, sim.copySection(0, -1, got::add));
        try {
            sim.add(new byte[] {9});
            fail();
        }
        catch (final IllegalStateException expected) {
        }
        try {
            sim.setHandler(() -> { });
            fail();
        }
        catch (final IllegalStateException expected) {
        }
    }


    @Test
    public void closeQueueHandsBackQueuedThenNull() throws Exception {
        CloseQueue<String> q = new CloseQueue<String>();
        q.put("a");
        q.put("b");
        q.close();
        assertEquals("a", q.take());
        assertEquals("b", q.take());
        // Once drained after close, take returns null instead of blocking.
        assertNull(q.take());
        try {
            // A closed queue rejects new items.
            q.put("c");
            fail();
        }
        catch (final IllegalStateException expected) {
        }
    }
}
