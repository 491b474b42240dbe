/*
 * Extends the index record reader with a master header. After the base fields it reads seven
 * config ints, then 27 table ints and 7 extra ints when headerSize reaches far enough. isValid
 * checks the offsets it read and clears a byte-substitution table or an ordering table that does
 * not fit in the data or lacks its magic. Both tables are loaded from the record bytes the first
 * time decodeBytes or getOrdtTable needs them, and are kept after that. DictIndex uses them for
 * key comparison and text decoding, and HuffDecoder uses totalEntries as a bound.
 */
package com.ralvavex.common.library.reader.index;

import java.io.EOFException;

class HuffTables extends DictIndex {

    /**
     * A codepage of 1252 makes DictIndex.decodeString run keys through decodeBytes; any other
     * value means UTF-8.
     */
    int codepage;
    /**
     * A redirect value must stay below this bound in HuffDecoder.tryMatch.
     */
    int totalEntries;
    int tableOffset;
    private int ordtOffset, cncxCount, flags;
    private int tableSize;
    private int headerOffset, headerCount, headerFlags, headerLimit, headerSize2;
    private int entryBase, entryLimit, entrySize;
    private int valueOffset, valueCount, valueSize, valueLimit;
    private int keyOffset, keyCount, keySize, keyLimit;
    private int pairOffset, pairCount, pairSize, pairLimit;
    private int rangeOffset, rangeCount, rangeSize, rangeLimit;
    private int indexOffset, indexCount, indexSize;
    private int tailOffset, tailCount, tailSize, tailLimit;
    private int extraFlags;
    private int extraSize;
    private String label = null;
    private byte[] decodeTable = null;
    private byte[] ordtTable = null;
    
    private static final int TABLE_SIZE = 0x100;

    HuffTables(byte[] d) throws DecodeException {
        super(d);
    }

    /**
     * Returns true whenever the base header is valid. An EOF during the config reads keeps
     * whatever fields were read before it. Example: tableOffset 0x400 with tableSize 10 needs
     * 0x400 + 4 + 40 = 1068 bytes of data.
     */
    protected boolean isValid() {
        if (!super.isValid())
            return false;
        try {
            setPosition(DictIndex.CONFIG_OFFSET);
            readConfig();
            if (headerSize > DictIndex.TABLES_OFFSET)
                readTables();
            if (headerSize > DictIndex.EXTRA_CONFIG_OFFSET)
                readExtraConfig();
        } catch (EOFException ex) { }
        // A substitution table needs both a nonzero offset and a nonzero size. The long arithmetic
        // below keeps a huge size from overflowing past the length check.
        if (tableOffset == 0 || tableSize == 0) {
            tableOffset = 0;
            tableSize = 0;
        }
        if (tableOffset < 0 || tableSize < 0
                || (long) tableOffset + 4 + ((long) tableSize << 2) > data.length) {
            tableOffset = 0;
            tableSize = 0;
        }
        if (tableOffset != 0) {
            setPosition(tableOffset);
            try {
                if (readInt() != DictIndex.magicLigt) {
                    tableOffset = 0;
                    tableSize = 0;
                }
            } catch (EOFException ex) {
                tableOffset = 0;
                tableSize = 0;
            }
        }

        // The ordering table is 256 bytes and follows its four-byte magic.
        if (ordtOffset + 4 + TABLE_SIZE > data.length)
            ordtOffset = 0;
        if (ordtOffset != 0) {
            setPosition(ordtOffset);
            try {
                if (readInt() != DictIndex.magicOrdt)
                    ordtOffset = 0;
            } catch (EOFException ex) {
                ordtOffset = 0;
            }
        }
        return true;
    }

    private void readConfig() throws EOFException {
        codepage = readInt();
        flags = readInt();
        totalEntries = readInt();
        ordtOffset = readInt();
        tableOffset = readInt();
        tableSize = readInt();
        cncxCount = readInt();
    }

    private void readTables() throws EOFException {
        headerOffset = readInt();
        headerCount = readInt();
        headerFlags = readInt();
        headerLimit = readInt();
        headerSize2 = readInt();
        entryBase = readInt();
        entryLimit = readInt();
        entrySize = readInt();
        keyOffset = readInt();
        keyCount = readInt();
        keySize = readInt();
        keyLimit = readInt();					
        valueOffset = readInt();
        valueCount = readInt();
        valueSize = readInt();
        valueLimit = readInt();
        pairOffset = readInt();
        pairCount = readInt();
        pairSize = readInt();
        pairLimit = readInt();
        rangeOffset = readInt();
        rangeCount = readInt();
        rangeSize = readInt();
        rangeLimit = readInt();
        indexOffset = readInt();
        indexCount = readInt();
        indexSize = readInt();
    }

    private void readExtraConfig() throws EOFException {
        tailOffset = readInt();
        tailCount = readInt();
        tailSize = readInt();
        tailLimit = readInt();
        // This int is read only to move past it.
        readInt();
        extraFlags = readInt();
        label = null;
        extraSize = readInt();
    }

    /**
     * Rows are four bytes each, tableSize of them, right after the LIGT magic; any EOF drops the
     * whole table.
     */
    private void loadDecodeTable() {
        if (tableOffset <= 0) {
            decodeTable = null;
            return;
        }
        decodeTable = new byte[tableSize << 2];
        setPosition(tableOffset + 4);
        try {
            for (int i = 0; i < (tableSize << 2); i++)
                decodeTable[i] = readByte();
        } catch (EOFException ex) {
            decodeTable = null;
        }
    }

    /**
     * Holds one byte for each possible byte value; a value of 0 makes compareWithTable skip that
     * byte.
     */
    private void loadOrdtTable() {
        if (ordtOffset <= 0) {
            ordtTable = null;
            return;
        }
        ordtTable = new byte[TABLE_SIZE];
        setPosition(ordtOffset + 4);
        try {
            for (int i = 0; i < TABLE_SIZE; i++)
                ordtTable[i] = readByte();
        } catch (EOFException ex) {
            ordtTable = null;
        }
    }

    /**
     * Substitutes bytes through the four-byte rows: the forward pass matches columns 0-1 and emits
     * columns 2-3, and the reverse pass matches 2-3 and emits 0-1. A zero second match byte
     * matches any next byte, and a zero second output byte is not emitted. A two-byte match
     * consumes the next input byte, the first matching row wins, and unmatched bytes are copied.
     * Example: row 41 00 61 62 turns 41 into 61 62 forward, and turns 61 62 back into 41 in
     * reverse.
     */
    byte[] decodeBytes(byte[] src, int off, int len, boolean fwd) {
        if (src == null)
            return null;
        // Each input byte yields at most two output bytes, so twice len is enough.
        byte[] dst = new byte[len << 1];
        byte a, b, f, g;
        if (decodeTable == null) {
            loadDecodeTable();
            if (decodeTable == null)
                return src;
        }
        int found = 0, pos = 0;
        int entries = decodeTable.length >> 2;
        int end = off + len;
        for (int i = off; i < end; i++) {
            a = src[i];
            if (i + 1 < end)
                b = src[i + 1];
            else
                b = 0;
            found = 0;
            for (int j = 0; j < entries; j++) {
                f = fwd ? decodeTable[j << 2] : decodeTable[(j << 2) + 2];
                if (f != a)
                    continue;
                g = fwd ? decodeTable[(j << 2) + 1] : decodeTable[(j << 2) + 3];
                if (g != 0 && g != b)
                    continue;
                found = 1;
                dst[pos++] = fwd ? decodeTable[(j << 2) + 2] : decodeTable[j << 2];
                f = fwd ? decodeTable[(j << 2) + 3] : decodeTable[(j << 2) + 1];
                if (f != 0)
                    dst[pos++] = f;
                if (g == b && b != 0)
                    i++;
                break;
            }
            if (found == 0)
                dst[pos++] = a;
        }
        byte[] res = new byte[pos];
        System.arraycopy(dst, 0, res, 0, pos);
        return res;
    }

    byte[] getOrdtTable() {
        if (ordtTable == null)
            loadOrdtTable();
        return ordtTable;
    }

    int getCncxCount() {
        return cncxCount;
    }

    /**
     * Reads the unsigned 16-bit value stored right after the key of entry index.
     */
    int entryCountOf(int index) throws EOFException {
        setPosition(recordEnd(index));
        return readShort() & 0xFFFF;
    }
}
