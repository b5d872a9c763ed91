package com.torrotix.sequencer;

import java.io.IOException;

/**
 * Manages a sequence of files.
 */
public interface Sequencer extends SeqEntrySource {


    /**
     * Sets the sequence change handler.
     * @param handler the handler to set.
     */
    void setHandler(final SequenceChangeHandler handler);


    /**
     * Starts reading sequences.  Resources are allocated to service the source.
     */
    void start();


    /**
     * Stops reading sequences.  Resources are freed.
     */
    void stop();


    /**
     * Adds to the sequence.
     * @param data the data to add.
     * @throws InterruptedException if the operation is interrupted.
     */
    void add(final byte[] data) throws InterruptedException;


    /**
     * Copies a section of the sequence.
     * @param from the index of the first entry to copy, 0 based.  If negative, the index is
     * counted back from the end of the sequence.
     * @param limit the maximum number of sequencer entries to copy, -1 for maximum.
     * @param sink the entry sink.
     * @return the number of actual entries copied.
     * @throws IOException if an I/O error occurs.
     */
    int copySection(final int from, final int limit, final SeqEntrySink sink) throws IOException;
}
