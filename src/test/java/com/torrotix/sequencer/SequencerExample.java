/*
 * Runs the same words through a ZooKeeper-backed sequencer and then through the in-memory
 * simulator. Each run prints every stored entry, the count and the newest entry. The run method
 * sets a handler before start, adds the words, then polls getEntriesSince from the beginning.
 * Between polls it waits on a semaphore the handler releases, until all words have been read.
 */
package com.torrotix.sequencer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.test.TestingServer;

import com.torrotix.sequencer.sim.SequencerSim;

/**
 * A caller's use of the library. TestingServer is a real ZooKeeper started in this JVM; a caller
 * points its CuratorFramework at its own ZooKeeper instead.
 */
public class SequencerExample {


    public static void main(final String[] args) throws Exception {
        // With no words, run would read the first copied entry of an empty list, so the program
        // exits with status 1 first.
        if (args.length == 0) {
            System.err.println("usage: SequencerExample word...");
            System.exit(1);
        }

        TestingServer server = new TestingServer();
        try {
            CuratorFramework client = CuratorFrameworkFactory.newClient(
                server.getConnectString(), new ExponentialBackoffRetry(100, 3));
            System.out.println("== SequencerZK");
            run(new SequencerZK(client, "/example", 100), args);
        }
        finally {
            // The server is closed before the simulator runs, since the simulator uses no
            // ZooKeeper.
            server.close();
        }

        System.out.println("== SequencerSim");
        run(SequencerSim.create(), args);
    }


    private static void run(final Sequencer sequencer, final String[] words) throws Exception {
        // Permits accumulate, so a notice that arrives between a poll and acquire is not lost.
        final Semaphore changes = new Semaphore(0);
        sequencer.setHandler(new SequenceChangeHandler() {
            public void onSeqChange() {
                System.out.println("sequence changed");
                changes.release();
            }
        });
        sequencer.start();

        for (final String w : words) {
            sequencer.add(w.getBytes(StandardCharsets.UTF_8));
        }

        // Each stored entry is followed by a change notice, so a short read waits for the next.
        final List<SeqEntry> entries = new ArrayList<SeqEntry>();
        final SeqEntrySink collect = new SeqEntrySink() {
            public void add(final SeqEntry entry) {
                entries.add(entry);
            }
        };
        SeqEntryResult result = sequencer.getEntriesSince(null, collect);
        while (result.getCount() < words.length) {
            changes.acquire();
            // Each poll reads again from the start, so earlier results are dropped to avoid
            // duplicates.
            entries.clear();
            result = sequencer.getEntriesSince(null, collect);
        }

        for (final SeqEntry e : entries) {
            System.out.print(e.toText());
        }
        System.out.println("count " + result.getCount());

        entries.clear();
        // Start -1 counts from the end and limit 1 caps the copy, so only the newest entry is
        // copied.
        sequencer.copySection(-1, 1, collect);
        System.out.print("last " + entries.get(0).toText());

        sequencer.stop();
    }
}
