/*
 * Checks the sequencer's value types on their own. It covers how SeqEntry renders text and
 * converts between raw bytes and Base64 text, and how SeqId parses a node path and treats null
 * neighbours. It also checks that a SeqEntryResult can hold either a count or a gap, but not both.
 */
package com.torrotix.sequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

public class SeqValuesTest {


    @Test
    public void toTextWrapsBase64AndDataRoundTrips() {
        // Sixty bytes encode to 80 Base64 characters (60 / 3 * 4), so toText must split them into
        // one 76-character line and one 4-character line.
        byte[] data = new byte[60];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String b64 = Base64.getEncoder().encodeToString(data);
        SeqId id = new SeqId("/p/seq/x-commit:0000000042");

        String n = System.lineSeparator();
        // The header is the ten-digit sequence part of the name, a bar, then the node name after
        // the last slash. Each data line starts with a bar, and the block ends with END.
        assertEquals("0000000042|x-commit:0000000042" + n + "|" + b64.substring(0, 76) + n
                         + "|" + b64.substring(76) + n + "END" + n,
                     new SeqEntry(id, data).toText());

        SeqEntry fromData = new SeqEntry(id, data);
        assertEquals(b64, fromData.getDataText());
        assertArrayEquals(data, fromData.getData());
        SeqEntry fromText = new SeqEntry(id, b64);
        assertArrayEquals(data, fromText.getData());
        assertEquals(b64, fromText.getDataText());

        // Equality and hash follow the bytes, whichever form an entry holds.
        SeqEntry other = new SeqEntry(id, new byte[1]);
        // Makes other produce its text form before the comparison below.
        other.getDataText();
        assertFalse(fromText.equals(other));
        assertEquals(new SeqEntry(id, data), fromText);
        assertEquals(new SeqEntry(id, data).hashCode(), fromText.hashCode());
    }


    @Test
    public void seqIdFromPathAndNeighbours() {
        SeqId id = new SeqId("a/b/x-commit:0000000012");
        assertEquals(12, id.getSeq());
        assertEquals("x-commit:0000000012", id.getNodeName());
        try {
            // A bare number with no node name before it is rejected.
            new SeqId("0000000012");
            fail();
        }
        catch (final IllegalArgumentException expected) {
        }

        // Seq 0 counts as the successor of nothing. A later seq is not, and no id precedes null.
        assertTrue(new SeqId(0, "n").isSuccessorTo(null));
        assertFalse(id.isSuccessorTo(null));
        assertFalse(id.isPredecessorTo(null));
    }


    @Test
    public void resultIsSetOnceToCountOrGap() {
        SeqEntryResult count = SeqEntryResult.createWithCount(2);
        assertEquals(2, count.getCount());
        assertFalse(count.isSequenceGap());
        // Once a count is set, the result cannot be turned into a gap.
        try {
            count.setSequenceGap();
            fail();
        }
        catch (final IllegalStateException expected) {
        }

        SeqEntryResult gap = SeqEntryResult.createWithGap();
        assertTrue(gap.isSequenceGap());
        try {
            gap.getCount();
            fail();
        }
        catch (final IllegalStateException expected) {
        }
        try {
            gap.setCount(0);
            fail();
        }
        catch (final IllegalStateException expected) {
        }
    }
}
