/*
 * Reads one sorted index record held in a byte array, where a header names an offset table whose
 * two-byte slots point at length-prefixed keys. isValid must run first, because it reads the
 * header fields that every other method relies on; it checks the leading magic and then the table
 * magic at idxtOffset. Keys are compared with a search key either as raw unsigned bytes or through
 * an ordering table from HuffTables, which also supplies the prefix width and the text decoding.
 * Every method moves the shared position of the underlying reader, so each one repositions before
 * it reads.
 */
package com.ralvavex.common.library.reader.index;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.library.reader.decode.EndianReader;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

class DictIndex extends EndianReader {

    protected static int magicHeader = 0x494E4458;//'INDX';
    protected static int magicIdxt = 0x49445854;//'IDXT';
    protected static int magicLigt = 0x4C494754;//'LIGT';
    protected static int magicOrdt = 0x4F524454;//'ORDT';

    /**
     * Layout offsets used by HuffTables: the base header ends at 0x1C, seven config ints reach
     * 0x38, twenty-seven table ints reach 0xA4, and seven more ints reach 0xC0.
     */
    protected static final int CONFIG_OFFSET = 0x1C;
    protected static final int TABLES_OFFSET = 0x38;
    protected static final int EXTRA_CONFIG_OFFSET = 0xA4;
    protected static final int CONFIG_END = 0xC0;

    protected int dataOffset;
    protected int codeCount;
    protected int idxtOffset;
    protected int entryCount;
    /**
     * A unitSize of 3 means keys carry a two-byte length prefix; any other value means a one-byte
     * prefix.
     */
    int headerSize, unitSize;

    static final int FLAG_A = 1;
    static final int FLAG_B = 2;


    DictIndex(byte[] b) {
        super(b, true);
    }

    /**
     * Returns true only when data starts with the header magic and the IDXT magic sits at
     * idxtOffset. A short header keeps whatever fields were read before the EOF, and the final
     * check then tests them.
     */
    protected boolean isValid() {
        if (data == null || data.length < 8)
            return false;
        setPosition(0);
        try {
            if (readInt() != magicHeader)
                return false;
            headerSize = readInt();
        } catch (EOFException ex) { }
        // The five header ints follow directly at offset 8, so the position must not move between
        // these reads.
        try {
            readHeader();
        } catch (EOFException ex) { }
        // On a fresh instance, if readHeader hit EOF before reading idxtOffset, it is still 0 and
        // this reads the leading magic, so the check fails.
        setPosition(idxtOffset);
        try {
            if (readInt() != magicIdxt)
                return false;
        } catch (EOFException ex) {
            return false;
        }
        return true;
    }

    protected void readHeader() throws EOFException {
        unitSize = readInt();
        dataOffset = readInt();
        codeCount = readInt();
        idxtOffset = readInt();
        entryCount = readInt();
    }

    int getEntryCount() {
        return entryCount;
    }
    
    /**
     * Returns the position just past the key of entry index, which is the prefix width plus the
     * length. Example: a key at 0x200 with a one-byte length of 5 gives 0x200 + 5 + 1 = 0x206, and
     * a two-byte length of 5 gives 0x207.
     */
    int recordEnd(int index) throws EOFException {
        int offset = readOffset(index);
        int end;
        setPosition(offset);
        if (unitSize == 3) {
            end = offset + (readShort() & 0xFFFF);
            end++;
        } else {
            end = offset + (readByte() & 0xFF);
        }
        return ++end;
    }

    /**
     * Returns the index of an entry equal to key, or otherwise the slot where key would be
     * inserted; returns -1 when there is nothing to search. Example over keys b, d, f: key c moves
     * j to 1, then k lands on i=0 and c > b, so 1 is returned; key g moves i to 1, k stays 1 and g
     * > f, so 3 is returned.
     */
    int binarySearch(byte[] key, HuffTables t) throws EOFException {
        byte[] extra = t.getOrdtTable();
        if (data == null || entryCount <= 0)
            return -1;
        boolean found = false;
        int i = 0, j = entryCount - 1;
        int k = (i + j) >> 1;
        int len, off, offsize, count = 0;
        while (!found) {
            off = readOffset(k);
            setPosition(off);
            if (t.unitSize == 3) {
                len = readShort() & 0xFFFF;
                offsize = 2;
            } else {
                len = readByte() & 0xFF;
                offsize = 1;
            }
            off += offsize;
            // A positive result means key sorts after entry k, so the lower bound moves up to k; a
            // negative result moves the upper bound down to k.
            count = compareWithTable(key, off, len, extra);
            if (count > 0)
                i = k;
            else if (count < 0)
                j = k;
            else {
                found = true;
                break;
            }
            k = (i + j) >> 1;
            // Once the bounds are adjacent or equal the midpoint stops moving, so the search ends
            // here. The outer entries are rechecked so that keys before the first entry give 0 and
            // keys after the last give entryCount.
            if (k == i || k == j) {
                if (i == 0) {
                    off = readOffset(i);
                    setPosition(off);
                    if (t.unitSize == 3) {
                        len = readShort() & 0xFFFF;
                        offsize = 2;
                    } else {
                        len = readByte() & 0xFF;
                        offsize = 1;
                    }
                    off += offsize;
                    count = compareWithTable(key, off, len, t.getOrdtTable());
                    if (count <= 0)
                        return 0;
                } else if (j == entryCount - 1) {
                    off = readOffset(j);
                    setPosition(off);
                    if (t.unitSize == 3) {
                        len = readShort() & 0xFFFF;
                        offsize = 2;
                    } else {
                        len = readByte() & 0xFF;
                        offsize = 1;
                    }
                    off += offsize;
                    count = compareWithTable(key, off, len, t.getOrdtTable());
                    if (count > 0)
                        return j + 1;
                }
                return j;
            }
        }
        return k;
    }
    
    /**
     * Uses the same ordering as binarySearch on a single entry: the result is negative, zero or
     * positive as key sorts before, equal to or after entry index.
     */
    int compareEntry(byte[] key, int index, HuffTables t) throws EOFException {
        int off = readOffset(index);
        setPosition(off);
        int len, offsize;
        if (t.unitSize == 3) {
            len = readShort() & 0xFFFF;
            offsize = 2;
        } else {
            len = readByte() & 0xFF;
            offsize = 1;
        }
        off += offsize;
        return compareWithTable(key, off, len, t.getOrdtTable());
    }

    /**
     * Compares key s1 with len bytes at off, mapping each byte through the ordering table. Bytes
     * whose table value is 0 are skipped on both sides, bytes beyond the table compare by their
     * raw value, and when one side runs out first it sorts lower. Example: if '-' maps to 0, "a-b"
     * and "ab" compare equal.
     */
    private int compareWithTable(byte[] s1, int off, int len, byte[] table) {
        if (table == null)
            return compareBytes(s1, off, len);
        int len1 = s1.length;
        int len2 = table.length;
        if (len1 == 0 && len == 0)
            return 0;
        boolean cont = true;
        boolean t1_end = false, t2_end = false;
        int i = 0, j = 0;
        int codepoint1 = 0, codepoint2 = 0;
        int c1 = 0, c2 = 0;
        // Skips leading ignorable bytes so that codepoint1 and codepoint2 hold the first
        // significant byte of each side.
        while (i < len1 && (codepoint1 = (s1[i] & 0xFF)) < len2 && table[codepoint1] == 0)
            i++;
        while (j < len && (codepoint2 = (getByte(off + j) & 0xFF)) < len2 && table[codepoint2] == 0)
            j++;
        while (i < len1 && j < len && cont) {
            if (codepoint1 < len2)
                c1 = table[codepoint1];
            else
                c1 = codepoint1;
            if (codepoint2 < len2)
                c2 = table[codepoint2];
            else
                c2 = codepoint2;
            cont = (c1 == c2);
            i++;
            j++;
            while (i < len1 && (codepoint1 = (s1[i] & 0xFF)) < len2 && table[codepoint1] == 0)
                i++;
            while (j < len && (codepoint2 = (getByte(off + j) & 0xFF)) < len2 && table[codepoint2] == 0)
                j++;
        } 
        // The loop stops after the first differing pair, and c1 and c2 still hold that pair here.
        if (!cont) {
            if (c1 < c2)
                return -1;
            else
                return 1;
        }
        t1_end = i >= len1;
        t2_end = j >= len;
        if (t1_end && t2_end)
            return 0;
        if (t1_end)
            return -1;
        if (t2_end)
            return 1;
        return 0;
    }

    /**
     * Plain lexicographic comparison of key against len bytes at off1, with the first differing
     * byte read as unsigned; a key that is a prefix of the entry sorts lower. Example: key 0x41
     * against entry 0x41 0x42 returns -1.
     */
    private int compareBytes(byte[] src1, int off1, int len1) {
        int len2 = src1.length;
        int i = 0, l = 0;
        while (i < len2 && i < len1 && src1[i] == getByte(off1 + i))
            i++;
        if (i >= len2 && i >= len1)
            return 0;
        if (i >= len2)
            return -1;
        if (i >= len1)
            return 1;
        l = src1[i] & 0xFF;
        if (l < (getByte(off1 + i) & 0xFF))
            return -1;
        return 1;
    }

    /**
     * Copies the key of entry index without its length prefix, using the prefix width from t.
     */
    byte[] readBytes(int index, HuffTables t) throws EOFException {
        byte[] buffer;
        int off = readOffset(index);
        setPosition(off);
        int len;
        if (t.unitSize == 3) {
            len = readShort() & 0xFFFF;
            buffer = new byte[len];
            System.arraycopy(data, off + 2, buffer, 0, len);
        } else {
            len = readByte() & 0xFF;
            buffer = new byte[len];
            System.arraycopy(data, off + 1, buffer, 0, len);
        }
        return buffer;
    }

    String readString(int index, HuffTables t) throws EOFException {
        int off = readOffset(index);
        setPosition(off);
        int len;
        if (t.unitSize == 3) {
            len = readShort() & 0xFFFF;
            off += 2;
        } else {
            len = readByte() & 0xFF;
            off += 1;
        }
        return decodeString(off, len, t);
    }
    
    /**
     * Codepage 1252 keys go through the reverse pass of the HuffTables byte substitution before
     * CharClass.decode; every other codepage is read as UTF-8. Every Java platform must provide
     * UTF-8, so the null branch is not expected.
     */
    private String decodeString(int off, int len, HuffTables t) {
        String val;
        if (t.codepage == 1252) {
            byte[] buffer = t.decodeBytes(getData(), off, len, false);
            val = new String(CharClass.decode(buffer, 0, buffer.length));
        } else {
            try {
                val = new String(getData(), off, len, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                val = null;
            }
        }
        return val;
    }

    /**
     * IDXT slots start four bytes after idxtOffset, past the magic, and each slot is two bytes.
     * Example: with idxtOffset 0x100, index 3 reads the slot at 0x10A. Only 16 bits are stored, so
     * keys must lie in the first 64 KiB of data.
     */
    private int readOffset(int index) throws EOFException {
        setPosition(4 + idxtOffset + (index << 1));
        return readShort() & 0xFFFF;
    }
}
