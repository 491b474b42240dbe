/*
 * Decodes the tagged values stored after each index entry's key. The constructor reads a TAGX
 * table of four-byte rows (tag, values per tag, mask, end flag) from the master HuffTables.
 * loadEntry then reads the entry's control bytes and finds where its values begin, and nextByte
 * walks the rows and control bytes one tag at a time, recording where that tag's values start and
 * how many bytes they take. scanTo, readValues and tryMatch build on that state, and lookup
 * follows two redirecting tags before returning the first value of tag 1. All positions live in
 * shared fields, so loadEntry must run before any scan.
 */
package com.ralvavex.common.library.reader.index;

import java.io.EOFException;

public class HuffDecoder {
    private final RecordIndexSearcher source;
    private DictIndex reader;
    /**
     * lastRecord records which record reader holds, so consecutive entries from the same record
     * skip the getIndex call.
     */
    private int lastRecord = -1;
    private int symbolCount, cursor = -1;
    private byte[] tags, valuesPerTag, masks, flags;
    private byte[] bits;
    /**
     * Byte positions within reader: nextPos is the next length varint for fully set multi-bit
     * masks, outBase is where the current tag's values start, outPos is a read cursor from there,
     * and valueLength is their size in bytes.
     */
    private int symbolPos, nextPos, outPos, valueLength, outBase;
    IndexConstants guard;
    
    private static final byte SENTINEL = -86;

    public HuffDecoder(RecordIndexSearcher s) {
        guard = IndexConstants.getInstance();
        source = s;
        if (!readHeader())
            return;
    }

    /**
     * Needs at least 12 bytes after the header for the magic, the section length and the
     * control-byte count. The section length includes those 12 bytes, so (length - 12) / 4 rows
     * follow; for example, a length of 44 gives 8 rows. Each flagged row ends one control byte,
     * and the number of flagged rows must equal symbolCount so that the walks in loadEntry and
     * nextByte can end.
     */
    private boolean readHeader() {
        HuffTables t = source.master;
        int hdr = t.headerSize;
        t.setPosition(0);
        if (hdr >= t.remaining() - 12)
            return false;
        t.skip(hdr);
        int len;
        try {
            int magic = t.readInt();
            if (magic != 0x54414758) // 'TAGX'
                return false;
            int sec = t.readInt();
            len = sec - 12;
            symbolCount = t.readInt();
        } catch (EOFException ex) {
            return false;
        }
        int cnt = 0;
        try {
            guard.getClass();
            int size = len / 4;
            tags = new byte[size];
            valuesPerTag = new byte[size];
            masks = new byte[size];
            flags = new byte[size];
            for (int i = 0; i < size; i++) {
                tags[i] = t.readByte();
                valuesPerTag[i] = t.readByte();
                masks[i] = t.readByte();
                flags[i] = t.readByte();
                if (flags[i] != 0)
                    cnt++;
            }
        } catch (EOFException ex) {
            return false;
        }
        if (cnt != symbolCount)
            return false;
        return true;
    }

    /**
     * Switches reader to record idx only when idx changes, then reads symbolCount control bytes
     * right after the key of entry off. For each multi-bit mask whose bits are all set, the
     * value's length is stored as a varint after the control bytes. Skipping those varints leaves
     * outPos at the first value, while nextPos stays on the first length. cursor is reset to -1 so
     * the next nextByte call starts a fresh walk.
     */
    private void loadEntry(int idx, int off) throws DecodeException, EOFException {
        int end;
        if (idx != lastRecord) {
            reader = source.getIndex(idx);
            lastRecord = idx;
        }
        end = reader.recordEnd(off);
        cursor = 0;
        bits = new byte[symbolCount];
        reader.setPosition(end);
        for (int i = 0; i < symbolCount; i++)
            bits[i] = reader.readByte();
        symbolPos = 0;
        nextPos = end + symbolCount;
        outPos = end + symbolCount;
        while (symbolPos < symbolCount) {
            if (flags[cursor] != 0)
                symbolPos++;
            else {
                if (bitCount(masks[cursor]) > 1 && maskMatches(bits[symbolPos], masks[cursor])) {
                    outPos += countBytes(outPos);
                }
            }
            cursor++;
        }
        cursor = -1;
        symbolPos = 0;
    }

    /**
     * Counts the run of set bits in a mask after its trailing zeros; a zero mask gives 0, and the
     * two fixed-pattern tests return 1 early for some masks. The & 0x7F keeps a negative byte from
     * refilling its top bit after the shift. Example: 0x0C shifts to 0x03 and counts 2.
     */
    private static int bitCount(byte b) {
        int count = 0;
        if (b == 0) 
            return count;
        if ((b | SENTINEL) == SENTINEL || (b | 0x7FFFFFD5) == 0x7FFFFFD5)
            return 1;
        while ((b & 1) == 0)
            b = (byte) ((b >>> 1) & 0x7F);
        while ((b & 1) == 1) {
            b = (byte) ((b >>> 1) & 0x7F);
            count++;
        }
        return count;
    }

    private static boolean maskMatches(byte sym, byte mask) {
        return (byte) (sym & mask) == mask;
    }

    /**
     * Extracts the masked field's value by shifting sym & mask down by the mask's trailing zeros.
     * Example: sym 0x08 with mask 0x0C gives 0x08 >> 2 = 2.
     */
    private static int commonBits(byte sym, byte mask) {
        byte r = (byte) (sym & mask);
        if (mask == 0 || r == 0)
            return 0;
        while ((mask & 1) == 0) {
            mask = (byte) ((mask >>> 1) & 0x7F);
            r = (byte) ((r >>> 1) & 0x7F);
        }
        return r;
    }

    /**
     * Gives the length in bytes of one varint at pos, whose last byte has the high bit set.
     * Example: bytes 0x05 0x81 give 2.
     */
    private int countBytes(int pos) throws EOFException {
        int count = 0;
        reader.setPosition(pos);
        byte b = reader.readByte();
        while (count < Integer.MAX_VALUE) {
            if ((b & 0x80) != 0) {
                count++;
                break;
            } else {
                count++;
                b = reader.readByte();
            }
        }
        return count;
    }

    /**
     * Reads a big-endian varint of 7-bit groups that ends at the byte with the high bit set, and
     * leaves reader just past it. Example: bytes 0x01 0x82 give (1 << 7) | 2 = 130.
     */
    private int readVarint() throws EOFException {
        int val = 0;
        byte b = reader.readByte();
        for (int i = 0; i < 8; i++) {
            if ((b & 0x80) != 0) {
                val = (val << 7) | (b & 0x7F);
                i++;
                break;
            } else {
                val = (val << 7) | b;
                b = reader.readByte();
            }
        }
        return val;
    }

    /**
     * Loads entry off of record idx and reports whether tag b occurs in its walk; decode and read
     * failures count as not found.
     */
    boolean find(int idx, int off, byte b) {
        try {
            loadEntry(idx, off);
            return scanTo(b);
        } catch (DecodeException ex) {
            return false;
        } catch (EOFException ex) {
            return false;
        }
    }

    /**
     * Stops at the first row whose tag is b, or at -1, which nextByte returns after the last
     * control byte or for a zero length.
     */
    private boolean scanTo(byte b) throws EOFException {
        byte r = -1;
        do {
            r = nextByte();
        } while (r != b && r != -1);
        return r != -1;
    }

    /**
     * Moves to the next row, stepping to the next control byte past each flagged row, and skips
     * outBase over the previous tag's valueLength bytes. An absent tag still returns its tag, with
     * valueLength 0. A single-bit mask means valuesPerTag varints; a partly set multi-bit mask
     * holds a count n, giving n * valuesPerTag varints; a fully set mask takes its byte length
     * from the next length varint. Example: mask 0x0C, control byte 0x08 and valuesPerTag 1 give 2
     * varints.
     */
    private byte nextByte() throws EOFException {
        if (cursor < 0) {
            cursor = 0;
            valueLength = 0;
            outBase = outPos;
        } else {
            cursor++;
            if (flags[cursor] != 0) {
                symbolPos++;
                // Past the last control byte, this steps back so a repeated call lands here again
                // and also returns -1.
                if (symbolPos >= symbolCount) {
                    symbolPos--;
                    cursor--;
                    return -1;
                }
                cursor++;
            }
        }
        outBase += valueLength;
        outPos = outBase;
        if (symbolPos >= symbolCount)
            return -1;
        int b = 0; int i;
        // No mask bit is set in the control byte, so the tag is absent and owns no bytes.
        if ((bits[symbolPos] & masks[cursor]) == 0) {
            valueLength = 0;
            return tags[cursor];
        } else if (bitCount(masks[cursor]) == 1) {
            for (i = 0; i < valuesPerTag[cursor]; i++) { outPos += countBytes(outPos); }
            valueLength = outPos - outBase;
            // outPos goes back to outBase so that readValues starts from the tag's first value.
            outPos = outBase;
            return tags[cursor];
        } else if (!maskMatches(bits[symbolPos], masks[cursor])) {
            b = commonBits(bits[symbolPos], masks[cursor]);
            for (i = 0; i < valuesPerTag[cursor]*b; i++) { outPos += countBytes(outPos); }
            valueLength = outPos - outBase;
            outPos = outBase;
            return tags[cursor];
        } else {
            reader.setPosition(nextPos);
            valueLength = readVarint();
            nextPos = reader.getPosition();
            if (valueLength == 0)
                return -1;
            return tags[cursor];
        }
    }

    /**
     * Reads valuesPerTag varints for the current tag starting at outPos, or returns null when the
     * tag has no unread bytes. When b is true, outPos moves past each value, so a later call sees
     * fewer bytes left.
     */
    int[] readValues(boolean b) throws EOFException {
        int[] freq = new int[valuesPerTag[cursor]];
        if (valueLength - (outPos - outBase) > 0) {
            reader.setPosition(outPos);
            for (int i = 0; i < freq.length; i++) {
                freq[i] = readVarint();
                if (b)
                    outPos = reader.getPosition();
            }
        } else
            freq = null;
        return freq;
    }

    /**
     * Follows tag b as a redirect. When its first value is below the master's totalEntries, loc is
     * reset to {1, 0} and passed with that value to source.advance, and the method returns true;
     * otherwise loc is left as it was.
     */
    boolean tryMatch(int[] loc, byte b) throws DecodeException, EOFException {
        loadEntry(loc[0], loc[1]);
        if (!scanTo(b))
            return false;
        if (valueLength > 0) {
            int[] freq = readValues(true);
            if (freq[0] < source.master.totalEntries) {
                loc[0] = 1;
                loc[1] = 0;
                source.advance(loc, freq[0]);
                return true;
            }
        }
        return false;
    }

    /**
     * Each redirect may rewrite loc, so the tag 22 lookup and the final tag 1 read start from
     * wherever the tag 25 lookup left it. Returns -1 on any decode or read failure.
     */
    public int lookup(int idx, int off) {
        try {
            int[] loc = new int[] { idx, off };
            guard.getClass();
            boolean hit = tryMatch(loc, (byte) 25);
            guard.getClass();
            hit |= tryMatch(loc, (byte) 22);
            loadEntry(loc[0], loc[1]);
            guard.getClass();
            if (!scanTo((byte) 1))
                return -1;
            int[] freq = readValues(true);
            // null when the entry leaves tag 1 out: no position, as when TAGX has no tag 1
            return freq == null ? -1 : freq[0];
        } catch (DecodeException ex) {
            return -1;
        } catch (EOFException ex) {
            return -1;
        }
    }
}
