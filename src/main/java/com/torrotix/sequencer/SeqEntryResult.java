package com.torrotix.sequencer;

/**
 * Outcome of a call to {@link SeqEntrySource#getEntriesSince(SeqId, SeqEntrySink)}
 * that provides the number of entries added, or indicates that the given ID was
 * before the first entry in the sequence.
 */
public class SeqEntryResult {


    public static SeqEntryResult createUnset() {
        return new SeqEntryResult();
    }


    public static SeqEntryResult createWithCount(final int count) {
        SeqEntryResult r = new SeqEntryResult();
        r.setCount(count);
        return r;
    }


    public static SeqEntryResult createWithGap() {
        SeqEntryResult r = new SeqEntryResult();
        r.setSequenceGap();
        return r;
    }


    private int count;
    private boolean sequenceGap;


    /**
     * A count of -1 means unset. A result is set once, either to a count or to a gap, never both.
     */
    private SeqEntryResult() {
        count = -1;
    }


    /**
     * This also throws for a gap result, because its count stays -1.
     */
    public int getCount() {
        if (!isSet())
            throw new IllegalStateException();
        if (count < 0)
            throw new IllegalStateException();

        return count;
    }


    public void setCount(final int count) {
        if (count < 0)
            throw new IllegalArgumentException();
        // The count can only be set once, on an unset result.
        if (isSet())
            throw new IllegalStateException();

        this.count = count;
    }


    public boolean isSequenceGap() {
        if (!isSet())
            throw new IllegalStateException();

        return sequenceGap;
    }


    public void setSequenceGap() {
        if (isSet())
            throw new IllegalStateException();

        sequenceGap = true;
    }


    public boolean isSet() {
        return count >= 0 || sequenceGap;
    }
}
