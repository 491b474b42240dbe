/*
 * Loads a chain of table records that map positions in the book text to text record numbers and
 * give each text record's decoded size. The first record carries a shared header with the block
 * shift and an end position per table record. Every record has its own entry count, a table of
 * block start positions, then one big-endian 16-bit size per text record. All three lookups turn a
 * global text record number into a table record and local entry by subtracting each record's count
 * in turn. A failed magic or header-length check, or a short read, leaves groupEnds null.
 */
package com.ralvavex.common.library.reader.decode;

import com.ralvavex.common.filesystem.ReadPDB;

class HuffCdicReader {
    private byte[][] recordData;
    private int recordCount;
    /**
     * Count of size entries, one per text record, in each table record.
     */
    private int[] recordCharCounts;
    /**
     * Last text position covered by each table record; null marks a failed load.
     */
    private int[] groupEnds;
    /**
     * Per table record, the text position where each block of 2^bitsPerBlock entries starts.
     */
    private int[][] offsetTables;
    private static int datpMagic = 1145132112;

    /**
     * Both the expected header-length field and the byte offset where each record's tables begin.
     */
    private static int headerLength = 12;
    private int bitsPerBlock;

    HuffCdicReader(ReadPDB pdb, int firstRecord, int count) {
        if (count < 1) {
            groupEnds = null;
            return;
        }

        recordCount = count;

        recordCharCounts = new int[recordCount];
        groupEnds = new int[recordCount];
        offsetTables = new int[recordCount][];
        recordData = new byte[recordCount][];


        recordData[0] = pdb.getRecord(firstRecord);

        EndianReader reader = new EndianReader(recordData[0], true);
        try {
            if ((reader.readInt() != datpMagic) || (reader.readInt() != headerLength)) {
                throw new Exception("File corrupted OR book not supported");
            }

            reader.skip(1);

            bitsPerBlock = (reader.readByte() & 0xFF);

            recordCharCounts[0] = (reader.readShort() & 0xffff);

            for (int i = 0; i < recordCount; i++) {
                groupEnds[i] = reader.readInt();
            }

            // Block count is ceil(entries / 2^bits): 100 entries with bits 5 give (99 >> 5) + 1 =
            // 4.
            int k = (recordCharCounts[0] - 1 >> bitsPerBlock) + 1;
            offsetTables[0] = new int[k];
            for (int j = 0; j < k; j++) {
                offsetTables[0][j] = reader.readInt();
            }

            for (int i = 1; i < recordCount; i++) {
                recordData[i] = pdb.getRecord(firstRecord + i);
                EndianReader recordReader = new EndianReader(recordData[i], true);

                if (recordReader.readInt() != datpMagic) {
                    throw new Exception("File corrupted OR book not supported");
                }

                // Skips the six bytes between the magic and the count; the block shift from the
                // first record applies to all.
                recordReader.skip(6);

                recordCharCounts[i] = (recordReader.readShort() & 0xffff);
                int m = (recordCharCounts[i] - 1 >> bitsPerBlock) + 1;
                offsetTables[i] = new int[m];
                for (int n = 0; n < m; n++) {
                    offsetTables[i][n] = recordReader.readInt();
                }
            }
        } catch (Exception e) {
            groupEnds = null;
        }
    }

    /**
     * index is a 1-based text record number; with counts {100, 50}, index 130 becomes entry 29 of
     * table record 1.
     */
    int getRecordSize(int index) {
        int i = 0;
        int j;
        for (j = index - 1; j >= recordCharCounts[i]; i++) {
            j -= recordCharCounts[i];
        }
        return readEntry(i, j);
    }

    /**
     * Entries follow the 12-byte header, 4 bytes per block and, in the first record only, 4 bytes
     * per table record; record 0 with 100 entries, bits 5 and 3 records puts entry 10 at 12 + 16 +
     * 12 + 20 = 60. Offsets past the end are clamped to the last two bytes.
     */
    private int readEntry(int recordIndex, int entryIndex) {
        byte[] record = recordData[recordIndex];
        int k = headerLength;
        k += (((recordCharCounts[recordIndex] - 1 >> bitsPerBlock) + 1 << 2) + (entryIndex << 1));
        if (recordIndex == 0) {
            k += (recordCount << 2);
        }
        if (k >= record.length - 1) {
            k = record.length - 2;
        }
        int m = 0xFF & record[(k++)];
        int n = 0xFF & record[k];
        int value = (m << 8) + n;
        return value;
    }

    /**
     * Returns the 1-based text record holding position: the first table record whose end reaches
     * it, the block by binary search on block starts, then entry sizes added until the next would
     * pass it. A position past every end returns the total entry count, the last text record.
     */
    int findRecord(int position) {
        int i = 0;
        while (groupEnds[i] < position) {
            i++;
            if (i >= groupEnds.length) {
                int total = 0;
                for (int j = 0; j < groupEnds.length; j++) {
                    total += recordCharCounts[j];
                }
                return total;
            }
        }

        int k = binarySearch(offsetTables[i], position);
        int m = offsetTables[i][k];
        int n = k << bitsPerBlock;
        int blockStart = n;
        int entry;
        while (m + (entry = readEntry(i, n)) <= position) {
            n++;
            m += entry;
            // The walk stops at the record's last entry even if sizes never reach position.
            if (n >= recordCharCounts[i]) {
                break;
            }
        }
        int preceding = 0;
        for (int j = 0; j < i; j++) {
            preceding += recordCharCounts[j];
        }
        return n + 1 + preceding;
    }

    /**
     * Start of a 1-based text record: its block start plus the sizes of earlier entries in the
     * block, e.g. entry 35 with bits 5 adds entries 32 to 34 to block 1's start.
     */
    int getRecordStart(int index) {
        int i = 0;
        int j;
        for (j = index - 1; j >= recordCharCounts[i]; i++) {
            j -= recordCharCounts[i];
        }
        int k = j >> bitsPerBlock;
        int m = offsetTables[i][k];
        for (int n = k << bitsPerBlock; n < j; n++) {
            m += readEntry(i, n);
        }
        return m;
    }

    // Index of the last element not greater than the value.
    private int binarySearch(int[] values, int value) {
        int i = 0;
        int j = values.length - 1;
        while (i < j) {
            int k = i + j >> 1;
            int m = values[k];
            if (m < value) {
                i = k + 1;
            } else if (m > value) {
                j = k - 1;
            } else {
                return k;
            }
        }
        int k;
        // Example: {0, 4096, 8192} and 5000 end with i = 2, and 8192 > 5000 steps back to 1; a
        // value below values[0] gives -1.
        if (values[i] > value) {
            k = i - 1;
        } else {
            k = i;
        }
        return k;
    }
}
