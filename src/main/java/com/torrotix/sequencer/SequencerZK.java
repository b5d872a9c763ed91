/*
 * Implements the sequencer on ZooKeeper through Curator: add creates persistent sequential
 * children under the seq node, and reads list those children, sort them by number and fetch each
 * one's data. A one-shot children watcher, re-armed on each event and connection change, tells the
 * single registered handler that the sequence moved. When trimLimit is positive, a leader election
 * under the trim-leader node picks one instance whose reads may delete older entries in one
 * transaction. The leadership flags are shared between Curator callback threads and readers and
 * are guarded by trimLock.
 */
package com.torrotix.sequencer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.api.transaction.CuratorTransactionFinal;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;

public class SequencerZK implements
    Sequencer, CuratorWatcher, ConnectionStateListener, LeaderSelectorListener {


    private static final Logger log = Logger.getLogger(SequencerZK.class);


    private final CuratorFramework client;
    /**
     * -1 disables trimming; a positive value is how many of the newest entries a trim keeps.
     */
    private final int trimLimit;

    private final EnsurePath seqBase;
    private final String seqBasePath;

    private final AtomicReference<SequenceChangeHandler> handler;

    private final String trimLeaderBasePath;
    private final LeaderSelector trimLeaderSelector;
    private final ReentrantLock trimLock;
    private final Condition lostTrimLeadership;
    /**
     * isTrimLeader tracks election ownership, while isTrimmer is the permission to delete,
     * withdrawn while the connection is suspended and restored on reconnect only if leadership was
     * kept.
     */
    private boolean isTrimLeader;

    volatile boolean isTrimmer;


    public SequencerZK(final CuratorFramework client, final String path, final int trimLimit) {
        String p = path;
        // Trailing slashes are stripped, so "/app/" becomes "/app", and a path made only of
        // slashes ends up empty and is rejected.
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.length() == 0)
            throw new IllegalArgumentException("invalid path: " + path);
        if (trimLimit < -1 || trimLimit == 0)
            throw new IllegalArgumentException("invalid trim limit: " + trimLimit);

        this.client = client;
        this.trimLimit = trimLimit;

        seqBasePath = p + "/seq";
        seqBase = new EnsurePath(seqBasePath);

        handler = new AtomicReference<SequenceChangeHandler>();

        trimLeaderBasePath = p + "/trim-leader";
        trimLeaderSelector = new LeaderSelector(client, trimLeaderBasePath, this);
        trimLock = new ReentrantLock();

        trimLeaderSelector.autoRequeue();
        lostTrimLeadership = trimLock.newCondition();
    }


    @Override
    public void start() {
        try {
            // The listener is added before the client starts so the first CONNECTED state reaches
            // stateChanged.
            client.getConnectionStateListenable().addListener(this);
            client.start();

            if (trimLimit > 0) {
                new EnsurePath(trimLeaderBasePath).ensure(client.getZookeeperClient());
                trimLeaderSelector.start();
            }

            onEvent();
        }
        catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void stop() {
        // The election requeues itself, so it is closed before its client or it retries forever.
        if (trimLimit > 0) {
            trimLeaderSelector.close();
        }
        client.close();
    }


    @Override
    public void setHandler(final SequenceChangeHandler handler) {
        if (handler == null)
            throw new NullPointerException();
        // The handler can be set only once; a second call fails even with the same handler.
        if (!this.handler.compareAndSet(null, handler))
            throw new IllegalStateException();
    }


    @Override
    public void add(final byte[] data) throws InterruptedException {
        try {
            seqBase.ensure(client.getZookeeperClient());

            String path = seqBasePath + "/commit:";
            // The sequential mode appends a zero-padded counter after "commit:", which SeqId reads
            // after the last colon; withProtection has Curator prefix the name so a create cut off
            // by connection loss can be found rather than repeated.
            client.create()
                .withProtection()
                .withMode(CreateMode.PERSISTENT_SEQUENTIAL)
                .forPath(path, data);
        }
        catch (final InterruptedException e) {
            throw e;
        }
        catch (final RuntimeException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public SeqEntryResult getEntriesSince(final SeqId id, final SeqEntrySink sink)
        throws IOException
    {
        try {
            final List<SeqId> ids = getIdsSince(id);

            for (final SeqId i : ids) {
                // An entry deleted between listing and fetching, for example by another instance's
                // trim, is reported as a gap, though the sink may already hold earlier entries.
                final SeqEntry e = getEntry(i);
                if (e == null) {
                    throw new SequenceGapException();
                }

                sink.add(e);
            }

            // The count is the full list size because a missing entry leaves through the gap path
            // instead.
            return SeqEntryResult.createWithCount(ids.size());
        }
        catch (final SequenceGapException e) {
            return SeqEntryResult.createWithGap();
        }
    }


    @Override // CuratorWatcher
    public void process(final WatchedEvent evt) throws Exception {
        // ZooKeeper watches fire once, so each event re-arms the watcher before notifying the
        // handler.
        onEvent();
    }


    @Override // ConnectionStateListener
    public void stateChanged(final CuratorFramework client, final ConnectionState state) {
        // Holding trimLock keeps flag changes from interleaving with takeLeadership or with a trim
        // in progress.
        trimLock.lock();
        try {
            switch (state) {
                case SUSPENDED:
                    // Trimming pauses while the connection is uncertain, but leadership is kept so
                    // a reconnect can resume it.
                    isTrimmer = false;
                    break;

                case CONNECTED:
                    try {
                        onEvent();
                    }
                    catch (final Exception e) {
                        throw new RuntimeException(e);
                    }
                    break;

                case RECONNECTED:
                    // Trimming resumes only if leadership survived; the watcher is then re-armed
                    // because changes may have been missed.
                    if (isTrimLeader) {
                        isTrimmer = true;
                    }
                    try {
                        onEvent();
                    }
                    catch (final Exception e) {
                        throw new RuntimeException(e);
                    }
                    break;

                case LOST:
                    isTrimLeader = false;
                    isTrimmer = false;
                    // Wakes takeLeadership so it returns and gives up leadership; requeueing then
                    // puts this instance back into the election.
                    lostTrimLeadership.signal();
                    break;
            }
        }
        finally {
            trimLock.unlock();
        }
    }


    @Override // LeaderSelectorListener
    public void takeLeadership(final CuratorFramework curatorFramework) throws Exception {
        // Curator treats this instance as leader for as long as this method runs; await releases
        // trimLock, so readers can trim while it waits, and the loop returns only once LOST clears
        // the flag.
        trimLock.lock();
        try {
            isTrimLeader = true;
            isTrimmer = true;
            while (isTrimLeader) {
                lostTrimLeadership.await();
            }
        }
        finally {
            trimLock.unlock();
        }
    }


    @Override
    public int copySection(int index, final int limit, final SeqEntrySink sink)
        throws IOException
    {
        if (limit < -1)
            throw new IllegalArgumentException();
        if (limit == 0)
            return 0;

        final int length = limit == -1 ? Integer.MAX_VALUE : limit;

        final List<SeqId> ids = getIds(null);

        if (index < 0) {
            // A negative index counts back from the end and is clamped at zero: with 10 entries,
            // -3 starts at the eighth and -15 at the first.
            index = Math.max(ids.size() + index, 0);
        }

        Iterator<SeqId> itr = ids.iterator();
        for (int i = 0; i < index && itr.hasNext(); i++) {
            itr.next();
        }

        int n = 0;
        while (n < length && itr.hasNext()) {
            SeqId id = itr.next();
            SeqEntry e = getEntry(id);
            if (e == null) {
                // A missing entry is still passed on, as an entry with no payload, so the copy
                // keeps its place instead of stopping.
                e = new SeqEntry(id, (byte[]) null);
            }
            sink.add(e);
            n++;
        }

        return n;
    }


    private List<SeqId> getIdsSince(final SeqId id)
        throws SequenceGapException, IOException
    {
        // Any trim runs here, before the search, and never deletes past id itself.
        final List<SeqId> ids = getIds(id);

        if (id == null) {
            if (!ids.isEmpty()) {
                final SeqId first = ids.get(0);
                // Reading from the start requires the oldest remaining entry to be number 0;
                // otherwise earlier entries are gone.
                if (first.getSeq() != 0)
                    throw new SequenceGapException();
            }
            return ids;
        }

        if (ids.isEmpty())
            throw new IllegalArgumentException("id is beyond last entry: " +
                                               id + ", size=" + ids.size());

        // A match at k starts the result at k+1, otherwise at the insertion point. With numbers 5,
        // 6, 7: id 6 gives [7], id 4 gives all three, id 3 is a gap as it does not directly
        // precede 5, id 7 gives an empty list and id 9 is rejected.
        int lo = Collections.binarySearch(ids, id);

        if (lo < 0) {
            lo = -lo - 1;
        }
        else {
            lo++;
        }

        if (lo < 0 || lo > ids.size()) {
            throw new RuntimeException("invalid lo: " + lo + ", size=" + ids.size());
        }

        if (lo == 0) {
            final SeqId first = ids.get(lo);
            if (!id.isPredecessorTo(first))
                throw new SequenceGapException();
        }
        if (lo == ids.size()) {
            final SeqId last = ids.get(lo - 1);
            if (!id.equals(last))
                throw new IllegalArgumentException("id is beyond last entry: " +
                                                   id + ", lo=" + lo + ", size=" + ids.size());
        }

        return new ArrayList<SeqId>(ids.subList(lo, ids.size()));
    }


    private SeqEntry getEntry(final SeqId id) throws IOException {
        try {
            String path = seqBasePath + "/" + id.getNodeName();
            byte[] data = client.getData().forPath(path);
            return new SeqEntry(id, data);
        }
        catch (final KeeperException.NoNodeException e) {
            // A missing node yields null, which callers treat as a gap or as a placeholder.
            return null;
        }
        catch (final RuntimeException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new IOException(e);
        }
    }


    private List<SeqId> getIds(final SeqId sinceId) throws IOException {
        try {
            client.sync();
            seqBase.ensure(client.getZookeeperClient());

            // Children come back in no guaranteed order, so they are parsed and sorted by number,
            // which the search and the trim both rely on.
            List<String> nodes = client.getChildren().forPath(seqBasePath);
            List<SeqId> ids = new ArrayList<SeqId>(nodes.size());
            for (final String n : nodes) {
                ids.add(new SeqId(n));
            }
            Collections.sort(ids);

            doTrim(ids, sinceId);

            return ids;
        }
        catch (final RuntimeException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new IOException(e);
        }
    }



    private void onEvent() throws Exception {
        setWatcher();
        SequenceChangeHandler h = handler.get();
        if (h != null) {
            h.onSeqChange();
        }
    }


    private void setWatcher() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Setting watcher on " + seqBasePath);
        }
        seqBase.ensure(client.getZookeeperClient());
        // The returned children are discarded; the call only registers this object as the watcher.
        client.getChildren().usingWatcher(this).forPath(seqBasePath);
    }


    private void doTrim(final List<SeqId> ids, final SeqId sinceId)
        throws Exception
    {
        if (trimLimit < 0)
            return;
        // Without a position, as in copySection, nothing is trimmed.
        if (sinceId == null)
            return;

        // Trimming waits until at least twice trimLimit entries exist: with a limit of 5, nine
        // entries are left alone and ten trigger a trim.
        if (ids.size() >> 1 < trimLimit)
            return;

        trimLock.lock();
        try {
            // Only the current trimmer deletes, and the flag cannot change while the transaction
            // is built and committed.
            if (!isTrimmer)
                return;

            // Deletion stops at the entry that leaves trimLimit newer ones, or at sinceId if that
            // is older. With trimLimit 2 and numbers 0 to 9, sinceId 8 deletes 0 through 7 and
            // sinceId 3 deletes 0 through 3.
            SeqId lastTrimId = ids.get(ids.size() - trimLimit - 1);
            if (lastTrimId.compareTo(sinceId) > 0) {
                lastTrimId = sinceId;
            }

            CuratorTransactionFinal tx = null;
            int n = 0;

            for (final SeqId i : ids) {
                if (i.compareTo(lastTrimId) > 0) {
                    break;
                }

                ++n;
                String p = seqBasePath + "/" + i.getNodeName();

                if (tx == null) {
                    tx = client.inTransaction().delete().forPath(p).and();
                }
                else {
                    tx = tx.delete().forPath(p).and();
                }
            }

            if (tx != null) {
                // All deletes commit in one transaction, so either every listed node goes or none
                // does.
                tx.commit();
            }

            if (n > 0) {
                // The deleted IDs are dropped from the list so the caller searches the trimmed
                // view.
                ids.subList(0, n).clear();
            }
        }
        finally {
            trimLock.unlock();
        }
    }
}
