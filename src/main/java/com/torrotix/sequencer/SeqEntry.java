/*
 * Pairs a sequence ID with a payload held either as raw bytes or as Base64 text, converting lazily
 * to whichever form is asked for and dropping the other, so the synchronized accessors are what
 * keep the two fields consistent. toText renders a text record: a header with the ten-digit
 * zero-padded number and the node name, the Base64 payload in 76-character lines each led by a
 * bar, and a closing END line.
 */
package com.torrotix.sequencer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Formatter;

import org.apache.commons.codec.binary.Base64;

/**
 * A sequencer entry.
 */
public class SeqEntry {


    private static final int B64_LEN = 76;

    /**
     * A line length of -1 makes the codec emit unbroken Base64, so toText alone decides where
     * lines split.
     */
    private static final Base64 b64 = new Base64(-1);


    private final SeqId id;
    private byte[] data;
    private String dataText;


    public SeqEntry(final SeqId id, final byte[] data) {
        this.id = id;
        this.data = data;
    }


    public SeqEntry(final SeqId id, final String dataText) {
        this.id = id;
        this.dataText = dataText;
    }


    @Override
    public String toString() {
        return "SeqEntry(" + id + ")";
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SeqEntry) {
            SeqEntry rhs = (SeqEntry) obj;
            // Comparing through getData converts both entries' payloads to bytes as a side effect.
            return id.equals(rhs.id) && Arrays.equals(getData(), rhs.getData());
        }

        return false;
    }


    @Override
    public int hashCode() {
        int hash = 31;

        hash = 13 * hash + id.hashCode();
        hash = 13 * hash + Arrays.hashCode(getData());

        return hash;
    }


    public SeqId getId() {
        return id;
    }

    public int getSeq() {
        return id.getSeq();
    }


    public String getNodeName() {
        return id.getNodeName();
    }


    public synchronized byte[] getData() {
        textToData();

        return data;
    }

    public synchronized String getDataText() {
        dataToText();

        return dataText;
    }


    public synchronized String toText() {
        dataToText();

        try {
            Formatter fmt = new Formatter();
            fmt.format("%010d|", getSeq());
            fmt.format("%s%n", getNodeName());

            // For a 200-character text this gives lines of 76, 76 and 48 characters.
            for (int s = 0; s < dataText.length(); s += B64_LEN) {
                int e = Math.min(s + B64_LEN, dataText.length());
                fmt.out().append("|");
                fmt.out().append(dataText, s, e);
                fmt.format("%n");
            }

            fmt.format("END%n");

            return fmt.toString();
        }
        catch (final IOException e) {
            throw new RuntimeException("serialization failed", e);
        }
    }


    private void textToData() {
        if (dataText != null) {
            data = b64.decode(dataText);
            dataText = null;
        }
    }

    private void dataToText() {
        if (data != null) {
            dataText = b64.encodeAsString(data);
            data = null;
        }
    }
}
