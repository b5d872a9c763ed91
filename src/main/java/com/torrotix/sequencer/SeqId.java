/*
 * Identifies an entry by its number and the node name it is stored under; equality, hashing and
 * ordering use only the number, so IDs with equal numbers but different node names are equal.
 */
package com.torrotix.sequencer;

import java.io.Serializable;

public class SeqId implements Comparable<SeqId>, Serializable {


    private static final long serialVersionUID = 1L;


    private final int seq;
    private final String nodeName;


    public SeqId(final int seq, final String nodeName) {
        this.seq = seq;
        this.nodeName = nodeName;
    }


    /**
     * The number is whatever follows the last colon and the node name whatever follows the last
     * slash, or the whole string if there is none, so "commit:0000000012" gives 12.
     */
    public SeqId(final String path) {
        int colon = path.lastIndexOf(':');
        if (colon == -1)
            throw new IllegalArgumentException();
        int slash = path.lastIndexOf('/');

        nodeName = path.substring(slash + 1);
        seq = Integer.parseInt(path.substring(colon + 1));
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SeqId) {
            SeqId rhs = (SeqId) obj;
            return seq == rhs.seq;
        }

        return false;
    }


    @Override
    public int hashCode() {
        return seq;
    }


    @Override
    public int compareTo(final SeqId rhs) {
        return seq - rhs.seq;
    }


    @Override
    public String toString() {
        return String.format("SeqId:%010d", seq);
    }


    public boolean isSuccessorTo(final SeqId id) {
        if (id == null)
            return seq == 0;

        return seq - 1 == id.seq;
    }


    public boolean isPredecessorTo(final SeqId id) {
        if (id == null)
            return false;

        return seq == id.seq - 1;
    }


    public String getNodeName() {
        return nodeName;
    }


    public int getSeq() {
        return seq;
    }
}
