/*
 * Checked exception for a missing or already removed entry in the sequence; SequencerZK raises it
 * while reading and turns it into a gap result.
 */
package com.torrotix.sequencer;

/**
 * Thrown when a gap in the sequence is detected.
 */
public class SequenceGapException extends Exception {


    private static final long serialVersionUID = 1L;


    public SequenceGapException() {
    }

    public SequenceGapException(final String message, final Throwable cause) {
        super(message, cause);
    }


    public SequenceGapException(final String message) {
        super(message);
    }


    public SequenceGapException(final Throwable cause) {
        super(cause);
    }
}
