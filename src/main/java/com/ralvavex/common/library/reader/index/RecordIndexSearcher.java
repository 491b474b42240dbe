/*
 * Looks up byte keys in a sorted index kept as consecutive PDB records: the master at firstRecord
 * picks the index record for a key and gives each record's entry count, and records after it are
 * decoded as DictIndex. A search runs the master's binary search, then the chosen record's, and
 * writes a {record, entry} pair that advance and step move across record boundaries. selectRecord
 * keeps one decoded record in currentRecord and currentIndex, so every seek replaces what earlier
 * calls read. collectMatches gathers equal positions into a caller's Vector, optionally retrying
 * with key suffixes swapped for byte strings a sub reader lists.
 */
package com.ralvavex.common.library.reader.index;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.filesystem.ReadPDB;

import java.io.EOFException;
import java.util.Vector;

public class RecordIndexSearcher {
    /**
     * Decoded from record firstRecord. Besides key comparisons, it supplies each index record's
     * entry count through entryCountOf and the number of index records through getEntryCount.
     */
    final HuffTables master;
    /**
     * Second searcher over the same file, set by openSubReader. It is null when none is open or
     * the last open failed, and then no sub-index pass runs.
     */
    private RecordIndexSearcher subReader;
    private final ReadPDB pdb;
    /**
     * Absolute record number of the master. Relative record r of the index is pdb record
     * firstRecord + r, so index records start at r = 1.
     */
    private final int firstRecord;
    /**
     * Relative number of the record held in currentIndex, or -1 while none is loaded.
     */
    private int currentRecord;
    private DictIndex currentIndex;
    private byte[] cachedBytes;
    /**
     * Absolute record number whose bytes sit in cachedBytes, used only by readBytes; -1 makes the
     * first read load.
     */
    private int cachedRecordNumber = -1;

    static final int ZERO = 0;
    static final int TWO = 2;
    static final int THREE = 3;
    private static final int MIN_TEXT_LENGTH = 2;
    private static final int MAX_MATCH_LENGTH = 256;

    /**
     * Fails with DecodeException when the master does not decode as valid HuffTables. No index
     * record is loaded until the first seek.
     */
    public RecordIndexSearcher(ReadPDB pdb, int firstRecord) throws DecodeException {
        this.pdb = pdb;
        byte[] masterData = this.pdb.getRecord(firstRecord);
        this.firstRecord = firstRecord;
        this.master = new HuffTables(masterData);
        if (!this.master.isValid()) {
            throw new DecodeException("error init master");
        }
        this.currentRecord = -1;
        this.currentIndex = null;
        this.subReader = null;
    }

    /**
     * Replaces any earlier sub reader. On every failure the field is left null, so a failed open
     * also drops one that worked. A sub reader whose master unitSize is not 2 is refused.
     */
    public boolean openSubReader(int first) {
        if (first < 0) {
            return false;
        }
        try {
            this.subReader = new RecordIndexSearcher(this.pdb, first);
        } catch (DecodeException ex) {
            this.subReader = null;
            return false;
        }
        if (this.subReader.master.unitSize != 2) {
            this.subReader = null;
            return false;
        }
        return true;
    }

    /**
     * Leaves record r as the current index, which step and getString then read through
     * currentIndex.
     */
    private void seekEntry(int r, int e) throws DecodeException {
        selectRecord(r);
        if (e >= this.currentIndex.getEntryCount()) {
            throw new DecodeException("bad entry requested in the record index");
        }
    }

    private void selectRecord(int r) throws DecodeException {
        if (r != this.currentRecord) {
            // -1 until r is loaded, so a failed load is tried again and never reuses the old index.
            this.currentRecord = -1;
            byte[] indexdata = this.pdb.getRecord(this.firstRecord + r);
            if (indexdata == null) {
                throw new DecodeException("bad record index");
            }
            this.currentIndex = new DictIndex(indexdata);
            if (!this.currentIndex.isValid()) {
                throw new DecodeException("index init exception");
            }
            this.currentRecord = r;
        }
    }

    /**
     * Moves {record, entry} by steps entries and crosses record boundaries using the per-record
     * entry counts from master; record r's count is entryCountOf(r - 1). indexOffset is written
     * only on success. False means the move ran past either end or the counts could not be read.
     */
    boolean advance(int[] indexOffset, int steps) {
        int r = indexOffset[0];
        int offset = indexOffset[1] + steps;
        if (offset < 0) {
            // Backward: i starts at r - 2, the count of record r - 1, and each record passed adds
            // its count. With r 3, offset 0 and steps -1, offset is -1; if record 2 holds 5
            // entries, it becomes 4 and the result is {2, 4}.
            for (int i = (r - 1) - 1; i >= 0; i--) {
                try {
                    offset += this.master.entryCountOf(i);
                    r--;
                    if (offset >= 0) {
                        indexOffset[0] = r;
                        indexOffset[1] = offset;
                        return true;
                    }
                } catch (EOFException e) {
                    return false;
                }
            }
        } else {
            // Forward: each record's count is subtracted until offset fits. With r 1, entry 4,
            // steps 1 and record 1 holding 5 entries, offset 5 is not below 5, so it becomes 0 in
            // record 2.
            for (int i2 = r - 1; i2 < this.master.getEntryCount(); i2++) {
                try {
                    int recordCount = this.master.entryCountOf(i2);
                    if (offset < recordCount) {
                        indexOffset[0] = r;
                        indexOffset[1] = offset;
                        return true;
                    }
                    offset -= recordCount;
                    r++;
                } catch (EOFException e2) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The normalized position is thrown away. True only says {r, e} resolves to some entry, even
     * when e lies past record r's end and rolls into a later record.
     */
    public boolean searchExact(int r, int e) throws DecodeException {
        return advance(new int[]{r, e}, 0);
    }

    /**
     * Like searchBackward, this only reports whether the neighbour exists and never loads a
     * record, since advance uses master counts alone.
     */
    public boolean searchForward(int r, int e) {
        return advance(new int[]{r, e}, 1);
    }

    public boolean searchBackward(int r, int e) {
        return advance(new int[]{r, e}, -1);
    }

    /**
     * Moves indexOffset in place by one entry without comparing any bytes; step is what checks
     * that neighbours are equal.
     */
    public boolean nextMatch(int[] indexOffset) {
        return advance(indexOffset, 1);
    }

    public boolean previousMatch(int[] indexOffset) {
        return advance(indexOffset, -1);
    }

    /**
     * When the master has a non-zero tableOffset, the bytes run through master.decodeBytes first,
     * so both binary searches compare that form. indexOffset is written before the match is known,
     * so after false it holds the probed position.
     */
    public boolean searchText(String text, int[] indexOffset, boolean forward, boolean exactMatch) throws DecodeException {
        byte[] textBytes = CharClass.toBytes(text);
        if (this.master.tableOffset != 0) {
            textBytes = this.master.decodeBytes(textBytes, 0, textBytes.length, true);
        }
        return searchBytes(textBytes, indexOffset, forward, exactMatch);
    }

    private boolean searchBytes(byte[] text, int[] indexOffset, boolean forward, boolean exactMatch) throws DecodeException {
        try {
            // A master result past the last record is clamped to the last one. Relative record
            // numbers start at 1, hence f + 1.
            int f = this.master.binarySearch(text, this.master);
            if (f >= this.master.getEntryCount()) {
                f = this.master.getEntryCount() - 1;
            }
            indexOffset[0] = f + 1;
            selectRecord(indexOffset[0]);
            int e = this.currentIndex.binarySearch(text, this.master);
            indexOffset[1] = e;
            // An entry number equal to the count leaves nothing in this record to compare;
            // indexOffset still holds it.
            if (e >= this.currentIndex.entryCount) {
                return false;
            }
            boolean match = this.currentIndex.compareEntry(text, e, this.master) == 0;
            // With forward false, the position moves over neighbouring equal entries: with
            // exactMatch true it steps backward to the first of the run, otherwise forward to the
            // last. If the search lands on entry 4 and entries 3 to 5 hold equal bytes, exactMatch
            // true ends at 3. Only steps that returned true are copied back.
            if (match && !forward) {
                boolean done = false;
                int[] ro = new int[2];
                ro[0] = indexOffset[0];
                ro[1] = indexOffset[1];
                while (!done) {
                    try {
                        done = !step(ro, !exactMatch);
                    } catch (EOFException e2) {
                        done = true;
                    }
                    if (!done) {
                        indexOffset[0] = ro[0];
                        indexOffset[1] = ro[1];
                    }
                }
            }
            return match;
        } catch (EOFException e3) {
            throw new DecodeException("An error occur during the search");
        }
    }

    /**
     * Elements of matches must be int arrays of at least two values, since existing elements are
     * cast and compared on [0] and [1] so that no position is added twice.
     */
    public boolean collectMatches(String text, Vector matches, boolean includeSubIndex) throws DecodeException {
        byte[] textBytes = CharClass.toBytes(text);
        if (this.master.tableOffset != 0) {
            textBytes = this.master.decodeBytes(textBytes, 0, textBytes.length, true);
        }
        return collectAllMatches(textBytes, matches, includeSubIndex);
    }

    private boolean collectAllMatches(byte[] text, Vector matches, boolean includeSubIndex) throws DecodeException {
        int[] ro = new int[2];
        boolean result = false;
        HuffDecoder decoder = new HuffDecoder(this);
        // Backward with exactMatch puts ro on the first of the equal run, which collectPositions
        // walks forward. Errors while collecting are swallowed, keeping whatever was already
        // added.
        if (searchBytes(text, ro, false, true)) {
            result = true;
            try {
                collectPositions(ro, matches, decoder);
            } catch (DecodeException e) {
            } catch (EOFException e2) {
            }
        }
        if (includeSubIndex) {
            // If collectSubMatches throws, the break inside its try is skipped, and control falls
            // through to case 2.
            switch (subIndexMode()) {
                case 1:
                    try {
                        result |= collectSubMatches(text, matches, decoder);
                        break;
                    } catch (DecodeException e3) {
                    } catch (EOFException e4) {
                    }
                case 2:
                    result |= fallbackSearch();
                    break;
            }
        }
        return result;
    }

    /**
     * ro must already sit on the first of a run of equal entries. Each entry goes to tryMatch as a
     * copy, so tryMatch cannot move ro, and the whole Vector is scanned per entry for a duplicate.
     * Exceptions from tryMatch reach the caller, while those from step only end the loop.
     */
    private void collectPositions(int[] ro, Vector matches, HuffDecoder decoder) throws DecodeException, EOFException {
        IndexConstants constants = IndexConstants.getInstance();
        boolean more = true;
        while (more) {
            int[] match = {ro[0], ro[1]};
            // The return value is ignored here; collectSubMatches instead drops a position when
            // tryMatch returns true.
            decoder.tryMatch(match, (byte) constants.value281);
            boolean known = false;
            for (int i = 0; i < matches.size(); i++) {
                int[] other = (int[]) matches.elementAt(i);
                if (match[0] == other[0] && match[1] == other[1]) {
                    known = true;
                }
            }
            if (!known) {
                matches.addElement(match);
            }
            try {
                more = step(ro, true);
            } catch (EOFException e2) {
                more = false;
            } catch (DecodeException e3) {
                more = false;
            }
        }
    }

    /**
     * Probes the sub reader's record 1, entry 0 with bytes 27 (value283a), 11 (value779a) and 7
     * (value519a). The non-short-circuit | makes all three find calls run on one decoder in that
     * order. It gives 1 when 11 or 7 is found, else 2 when 27 is found, else 0.
     */
    private int subIndexMode() {
        if (this.subReader == null) {
            return 0;
        }
        HuffDecoder headDecoder = new HuffDecoder(this.subReader);
        IndexConstants constants = IndexConstants.getInstance();
        boolean hasSecondaryTable = headDecoder.find(1, 0, (byte) constants.value283a);
        boolean haveTailIndex = headDecoder.find(1, 0, (byte) constants.value779a);
        if (haveTailIndex | headDecoder.find(1, 0, (byte) constants.value519a)) {
            return 1;
        }
        if (hasSecondaryTable) {
            return 2;
        }
        return 0;
    }

    /**
     * For each prefix length, from end - 2 down to 0, the trailing bytes before end are looked up
     * in the sub reader. For each byte string listed there, the word's leading part joined to that
     * string is searched here, and its equal run is added to matches. Both this searcher's and the
     * sub reader's current records move.
     */
    private boolean collectSubMatches(byte[] word, Vector matches, HuffDecoder decoder) throws DecodeException, EOFException {
        boolean done = false;
        int[] subPosition = {0, 0};
        int[] entry = new int[0];
        if (this.subReader == null) {
            return false;
        }
        int end = lastMatchEnd(word);
        if (end <= 2) {
            return false;
        }
        if (end > 256) {
            end = 256;
        }
        HuffDecoder headDecoder = new HuffDecoder(this.subReader);
        HuffDecoder tailDecoder = new HuffDecoder(this.subReader);
        IndexConstants constants = IndexConstants.getInstance();
        // With end 6, the lookups use word[2..6), word[3..6), word[4..6), word[5..6) and finally
        // an empty key; the loop stops after prefix 0.
        int prefix = end - 2;
        while (!done) {
            // the last "prefix" bytes of the word are looked up in the sub index
            byte[] prefixBytes = new byte[prefix];
            System.arraycopy(word, end - prefix, prefixBytes, 0, prefix);
            boolean found;
            try {
                found = this.subReader.searchBytes(prefixBytes, subPosition, false, true);
            } catch (DecodeException e) {
                found = false;
            }
            if (found) {
                tailDecoder.find(subPosition[0], subPosition[1], (byte) constants.value280a);
                // table takes 7 (value519a), then 11 (value779a). The int comparison holds because
                // both sides are the same byte value widened.
                int table = (byte) constants.value519a;
                boolean moreTables = true;
                while (moreTables) {
                    boolean noEntries = !headDecoder.find(subPosition[0], subPosition[1], (byte) table);
                    if (!noEntries) {
                        // readBytes receives [1] as the packed position and [0] as the length;
                        // null ends the list.
                        entry = headDecoder.readValues(true);
                        if (entry == null) {
                            noEntries = true;
                        }
                    }
                    while (!noEntries) {
                        byte[] third = this.subReader.readBytes(entry[1], entry[0]);
                        if (third != null) {
                            // needle is the word up to the looked-up suffix followed by the sub
                            // reader's bytes; with end 6 and prefix 4, it is word[0..2) plus
                            // third.
                            byte[] needle = new byte[(end - prefix) + third.length];
                            System.arraycopy(word, 0, needle, 0, end - prefix);
                            System.arraycopy(third, 0, needle, end - prefix, third.length);
                            int[] ro = new int[2];
                            boolean more = searchBytes(needle, ro, false, true);
                            while (more) {
                                int[] match = {ro[0], ro[1]};
                                if (!decoder.tryMatch(match, (byte) constants.value281)) {
                                    boolean known = false;
                                    for (int j = 0; j < matches.size(); j++) {
                                        int[] other = (int[]) matches.elementAt(j);
                                        if (match[0] == other[0] && match[1] == other[1]) {
                                            known = true;
                                        }
                                    }
                                    if (!known) {
                                        matches.addElement(match);
                                    }
                                }
                                try {
                                    more = step(ro, true);
                                } catch (EOFException e2) {
                                    more = false;
                                }
                            }
                        }
                        entry = headDecoder.readValues(true);
                        if (entry == null) {
                            noEntries = true;
                        }
                    }
                    if (table == (byte) constants.value519a) {
                        table = (byte) constants.value779a;
                        continue;
                    }
                    moreTables = false;
                }
            }
            done = prefix == 0;
            prefix--;
        }
        return false;
    }

    private boolean fallbackSearch() {
        return false;
    }

    /**
     * Returns one past the last byte that either lies outside the ORDT table or maps to a
     * non-zero value there, and 0 if no byte qualifies. With a 128-byte table, any byte of 128 or
     * more counts.
     */
    private int lastMatchEnd(byte[] word) {
        int lastPos = 0;
        byte[] table = this.master.getOrdtTable();
        int tableLength = table.length;
        for (int i = 0; i < word.length; i++) {
            int value = word[i] & 255;
            if (value >= tableLength || table[value] != 0) {
                lastPos = i + 1;
            }
        }
        return lastPos;
    }

    /**
     * Returns true only when the neighbour's bytes compare equal to those of the entry at ro. On a
     * mismatch, ro has already moved, so callers trust ro only after true.
     */
    private boolean step(int[] ro, boolean forward) throws DecodeException, EOFException {
        seekEntry(ro[0], ro[1]);
        byte[] match = this.currentIndex.readBytes(ro[1], this.master);
        if (forward) {
            if (!nextMatch(ro)) {
                return false;
            }
            seekEntry(ro[0], ro[1]);
            if (this.currentIndex.compareEntry(match, ro[1], this.master) != 0) {
                return false;
            }
            return true;
        } else if (!previousMatch(ro)) {
            return false;
        } else {
            seekEntry(ro[0], ro[1]);
            if (this.currentIndex.compareEntry(match, ro[1], this.master) != 0) {
                return false;
            }
            return true;
        }
    }

    // position holds the relative record in the high 16 bits and the offset in the low 16 bits
    private byte[] readBytes(int position, int length) {
        byte[] data = new byte[length];
        int relativeRecord = position >>> 16;
        int offset = position & 0xffff;
        if (relativeRecord >= this.master.getCncxCount()) {
            return null;
        }
        // Raw records follow the master and its getEntryCount() index records. With firstRecord 10,
        // getEntryCount() 3 and position 0x00020005, this reads record 16 from offset 5.
        int record = relativeRecord + (this.master.getEntryCount() + 1 + this.firstRecord);
        // Only the latest raw record is kept, apart from the index cache, so several slices of one
        // record cost one getRecord call.
        if (record != this.cachedRecordNumber) {
            this.cachedRecordNumber = record;
            this.cachedBytes = this.pdb.getRecord(this.cachedRecordNumber);
        }
        // The slice must end at or before the record's end, otherwise the result is null.
        if (offset + length > this.cachedBytes.length) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            data[i] = this.cachedBytes[offset + i];
        }
        return data;
    }

    /**
     * Unlike selectRecord, a record other than the current one is decoded into a fresh DictIndex,
     * and currentRecord and currentIndex stay as they were.
     */
    DictIndex getIndex(int record) throws DecodeException {
        if (record == this.currentRecord) {
            return this.currentIndex;
        }
        byte[] indexData = this.pdb.getRecord(this.firstRecord + record);
        if (indexData != null) {
            DictIndex index = new DictIndex(indexData);
            if (index.isValid()) {
                return index;
            }
            throw new DecodeException("index init exception");
        }
        throw new DecodeException("bad record index");
    }

    /**
     * Leaves record r current. An EOFException while reading the entry gives null, while a bad
     * record or entry number throws DecodeException.
     */
    public String getString(int r, int e) throws DecodeException {
        seekEntry(r, e);
        try {
            return this.currentIndex.readString(e, this.master);
        } catch (EOFException ex) {
            return null;
        }
    }
}
