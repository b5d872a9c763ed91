package com.torrotix.sequencer;

import java.io.IOException;

/**
 * A sink for sequencer entries.
 */
public interface SeqEntrySink {


    /**
     * @param entry the sequencer entry to add.
     * @throws IOException if an I/O error occurs.
     */
    void add(final SeqEntry entry) throws IOException;
}
