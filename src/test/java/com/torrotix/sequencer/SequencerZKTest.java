/*
 * Runs SequencerZK against one ZooKeeper server started for the whole class. Each test gets its
 * own base path, so tests share no nodes. Tests start sequencers through start(), which records
 * them so the @After hook stops each one. The tests check reading order, reads since an id,
 * section copies, handler notices, trimming by the elected leader, gap reporting and argument
 * errors.
 */
package com.torrotix.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SequencerZKTest {


    private static TestingServer server;
    private static int paths;

    private final List<Sequencer> started = new ArrayList<Sequencer>();
    /**
     * JUnit builds a new instance for each test, so the static counter gives /test1, /test2 and so
     * on.
     */
    private final String path = "/test" + ++paths;


    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer();
    }


    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }


    @After
    public void stopSequencers() {
        for (final Sequencer s : started) {
            s.stop();
        }
    }


    private static CuratorFramework newClient() {
        // RetryOneTime retries a failed operation once, after 100 ms.
        return CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
    }


    private SequencerZK start(final CuratorFramework client, final int trimLimit) {
        SequencerZK z = new SequencerZK(client, path, trimLimit);
        z.start();
        started.add(z);
        return z;
    }


    private static void add(final Sequencer s, final int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Entry i carries the text "e" + i, which the data check on seq 2 relies on.
            s.add(("e" + i).getBytes(StandardCharsets.UTF_8));
        }
    }


    private static List<Integer> seqs(final List<SeqEntry> entries) {
        List<Integer> seqs = new ArrayList<Integer>();
        for (final SeqEntry e : entries) {
            seqs.add(e.getSeq());
        }
        return seqs;
    }


    private static List<Integer> seqsSince(final Sequencer s, final SeqId id) throws Exception {
        List<SeqEntry> got = new ArrayList<SeqEntry>();
        SeqEntryResult r = s.getEntriesSince(id, got::add);
        // The reported count must match the number of entries the sink actually received.
        assertEquals(got.size(), r.getCount());
        return seqs(got);
    }


    @Test
    public void addedEntriesAreReadInOrderAndSinceAnId() throws Exception {
        SequencerZK z = start(newClient(), -1);
        add(z, 3);

        List<SeqEntry> got = new ArrayList<SeqEntry>();
        assertEquals(3, z.getEntriesSince(null, got::add).getCount());
        assertEquals(Arrays.asList(0, 1, 2), seqs(got));
        assertEquals("e2", new String(got.get(2).getData(), StandardCharsets.UTF_8));

        // Reading since the id of seq 1 excludes that entry, so only seq 2 comes back.
        assertEquals(Arrays.asList(2), seqsSince(z, got.get(1).getId()));
        // Reading since the newest id yields a count of 0 rather than a gap.
        assertEquals(0, z.getEntriesSince(got.get(2).getId(), got::add).getCount());
    }


    @Test
    public void copySectionFromIndexFromEndAndWithLimit() throws Exception {
        SequencerZK z = start(newClient(), -1);
        add(z, 4);

        List<SeqEntry> got = new ArrayList<SeqEntry>();
        // Start index 1 with a limit of 2 copies seqs 1 and 2 out of 0 to 3.
        assertEquals(2, z.copySection(1, 2, got::add));
        assertEquals(Arrays.asList(1, 2), seqs(got));

        got.clear();
        // Start -2 of four entries is index 2, and limit -1 places no cap, giving seqs 2 and 3.
        assertEquals(2, z.copySection(-2, -1, got::add));
        assertEquals(Arrays.asList(2, 3), seqs(got));
    }


    @Test
    public void handlerIsToldOfEachAdd() throws Exception {
        final Semaphore changes = new Semaphore(0);
        SequencerZK z = new SequencerZK(newClient(), path, -1);
        z.setHandler(changes::release);
        z.start();
        started.add(z);
        // start() tells the handler once itself and once on CONNECTED.
        assertTrue(changes.tryAcquire(2, 5, TimeUnit.SECONDS));

        z.add(new byte[] {1});
        assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
        z.add(new byte[] {2});
        assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
    }


    @Test
    public void trimLeaderTrimsOnReadsButNotPastTheReader() throws Exception {
        CuratorFramework client = newClient();
        SequencerZK leader = start(client, 2);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls the package-visible isTrimmer flag for up to 5 s until this sequencer wins the
        // election.
        while (!leader.isTrimmer && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(leader.isTrimmer);
        // The second sequencer joins only after leadership is settled.
        SequencerZK other = start(newClient(), 2);
        String seqPath = path + "/seq";

        // Nothing is trimmed until the list holds twice the limit.
        add(leader, 3);
        // Three entries are below 2 * 2 = 4, so all three nodes remain after this read.
        assertEquals(Arrays.asList(1, 2), seqsSince(leader, new SeqId(0, null)));
        assertEquals(3, client.getChildren().forPath(seqPath).size());
        add(leader, 3);

        // Only the leader trims.
        assertEquals(Arrays.asList(2, 3, 4, 5), seqsSince(other, new SeqId(1, null)));
        assertEquals(6, client.getChildren().forPath(seqPath).size());

        // The limit would allow deleting up to seq 3, but the reader is at seq 1.
        assertEquals(Arrays.asList(2, 3, 4, 5), seqsSince(leader, new SeqId(1, null)));
        // Seqs 2 to 5 remain, so deletion stopped at the reader's id, seq 1.
        assertEquals(4, client.getChildren().forPath(seqPath).size());

        assertEquals(Arrays.asList(5), seqsSince(leader, new SeqId(4, null)));
        // With limit 2, seqs 4 and 5 are kept, so only 2 and 3 go. This stays within the reader at
        // seq 4.
        assertEquals(2, client.getChildren().forPath(seqPath).size());

        // Seq 0 is gone, so a read from the start reports a gap and must never call the sink.
        assertTrue(leader.getEntriesSince(null, e -> fail()).isSequenceGap());

        // stop() ends the election's thread.
        stopSequencers();
        started.clear();
        // Every leader-election thread must end within 5 s of stop.
        for (final Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Curator-LeaderSelector")) {
                t.join(5000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }


    @Test
    public void idRulesOfGetEntriesSince() throws Exception {
        CuratorFramework client = newClient();
        SequencerZK z = start(client, -1);
        add(z, 8);
        // Deleting seqs 0 to 4 by hand leaves 5, 6 and 7, as a trim would.
        for (final String n : client.getChildren().forPath(path + "/seq")) {
            if (new SeqId(n).getSeq() < 5) {
                client.delete().forPath(path + "/seq/" + n);
            }
        }

        // Seq 4 itself is gone, but the next seq, 5, is present, so this is no gap.
        assertEquals(Arrays.asList(5, 6, 7), seqsSince(z, new SeqId(4, null)));
        // Reading since 3 needs seq 4, which is missing, so a gap is reported.
        assertTrue(z.getEntriesSince(new SeqId(3, null), e -> fail()).isSequenceGap());
        assertEquals(Arrays.asList(7), seqsSince(z, new SeqId(6, null)));
        assertTrue(z.getEntriesSince(null, e -> fail()).isSequenceGap());
        try {
            // Seq 9 lies beyond the newest seq 7, so the id is rejected.
            z.getEntriesSince(new SeqId(9, null), e -> fail());
            fail();
        }
        catch (final IllegalArgumentException expected) {
        }
    }


    @Test
    public void errorPaths() throws Exception {
        // Deliberately never started: these checks need no connection.
        SequencerZK z = new SequencerZK(newClient(), path, -1);
        z.setHandler(() -> { });
        try {
            // A SequencerZK accepts only one handler.
            z.setHandler(() -> { });
            fail();
        }
        catch (final IllegalStateException expected) {
        }

        try {
            // A limit of -1 means no cap, but -2 is invalid.
            z.copySection(0, -2, e -> fail());
            fail();
        }
        catch (final IllegalArgumentException expected) {
        }
        // A limit of 0 copies nothing and returns 0.
        assertEquals(0, z.copySection(0, 0, e -> fail()));
    }
}
