package com.torrotix.sequencer;

/**
 * Handler for a change in the sequence being watched.
 */
public interface SequenceChangeHandler {


    /**
     * Called when the sequence of files changes.
     * <p>
     * This occurs when files are trimmed or added.  The handler must not call back into the source.
     */
    void onSeqChange();
}
