package com.torrotix.sequencer;

import java.io.IOException;

/**
 * A source of sequencer entries
 */
public interface SeqEntrySource {


    /**
     * Adds entries after the given sequencer ID to the given sink.
     * <p>
     * {@link SeqEntrySink#add(SeqEntry)} is called for each entry added to the sequence,
     * in ascending ID order.
     * <p>
     * If {@code id} is before the range of sequence IDs available in the source, or an
     * entry is missing, then a gap is detected.  In that case, the returned
     * {@link SeqEntryResult} will return {@code true} from
     * {@link SeqEntryResult#isSequenceGap()}.
     * <p>
     * If no entries have been added after {@code id}, then {@link SeqEntrySink#add(SeqEntry)}
     * is not called and a count of zero is returned.
     * @param id the ID of the first sequencer entry.
     * @param sink the sink for sequencer entries.
     * @return the outcome of the request, containing either the number of sequencer
     * entries added, or an indication that a sequence gap was detected.
     * @throws IOException if an I/O error occurs.
     */
    SeqEntryResult getEntriesSince(final SeqId id, final SeqEntrySink sink) throws IOException;
}
