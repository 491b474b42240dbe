/*
 * Parses and writes the fixed 60-byte annotation item record through EndianReader, always with the
 * same flag true. One constructor reads every field from a record after isItem checks its
 * signature and length. The other builds an annotation from values and leaves all tags unset;
 * toBytes writes either kind back out in the same order. The seven tag slots are the only mutable
 * state, and only the first three have setters.
 */
package com.ralvavex.common.library.reader.decode;

/**
 * The item record of a book's annotation file, 60 bytes: "BKMK", 52, then start, end, position,
 * chapterId, flags and type, then tag1..tag7 (record IDs, -1 when unset). The getter names do not
 * tell their values: getType is the start, getSubtype the end, getFlags the position, getCount the
 * chapterId, getExtra the type and getSize the flags.
 */
public class Annotation {
    static final int SIGNATURE = 0x424B4D4B; // "BKMK"
    private static final int LENGTH = 60;

    private final int start;
    private final int end;
    private final int position;
    private final int chapterId;
    private final int flags;
    private final int type;
    /**
     * Every slot starts at -1; the value constructor keeps that, and the parsing constructor
     * overwrites the slots from bytes 32 to 59.
     */
    private final int[] tags = {-1, -1, -1, -1, -1, -1, -1};

    public Annotation(byte[] record) throws AnnotationException {
        if (!isItem(record)) {
            throw new AnnotationException("not an item record");
        }
        // Each field is four bytes, so the six values take offsets 8 to 31 and the tags begin at
        // 32.
        start = EndianReader.readIntAt(record, 8, true);
        end = EndianReader.readIntAt(record, 12, true);
        position = EndianReader.readIntAt(record, 16, true);
        chapterId = EndianReader.readIntAt(record, 20, true);
        flags = EndianReader.readIntAt(record, 24, true);
        type = EndianReader.readIntAt(record, 28, true);
        for (int i = 0; i < tags.length; i++) {
            tags[i] = EndianReader.readIntAt(record, 32 + 4 * i, true);
        }
    }

    public Annotation(int start, int end, int position, int chapterId, int flags, int type) {
        this.start = start;
        this.end = end;
        this.position = position;
        this.chapterId = chapterId;
        this.flags = flags;
        this.type = type;
    }

    static boolean isItem(byte[] record) {
        // The length test ensures all fifteen ints, up to offset 60, can be read; a null or short
        // record is not an item.
        return record != null && record.length >= LENGTH && EndianReader.readIntAt(record, 0, true) == SIGNATURE;
    }

    public byte[] toBytes() {
        byte[] record = new byte[LENGTH];
        // The second word is the length after these first eight bytes: 60 - 8 = 52.
        int[] values = {SIGNATURE, LENGTH - 8, start, end, position, chapterId, flags, type};
        for (int i = 0; i < values.length; i++) {
            EndianReader.writeIntAt(record, 4 * i, true, values[i]);
        }
        // The tags fill offsets 32, 36 and on to 56, so the last one ends exactly at byte 60.
        for (int i = 0; i < tags.length; i++) {
            EndianReader.writeIntAt(record, 32 + 4 * i, true, tags[i]);
        }
        return record;
    }

    public int getType() {
        return start;
    }

    public int getSubtype() {
        return end;
    }

    public int getFlags() {
        return position;
    }

    public int getCount() {
        return chapterId;
    }

    public int getExtra() {
        return type;
    }

    public int getSize() {
        return flags;
    }

    public int getTag1() {
        return tags[0];
    }

    public int getTag2() {
        return tags[1];
    }

    public int getTag3() {
        return tags[2];
    }

    public int getTag4() {
        return tags[3];
    }

    public int getTag5() {
        return tags[4];
    }

    public int getTag6() {
        return tags[5];
    }

    public int getTag7() {
        return tags[6];
    }

    public void setTag1(int id) {
        tags[0] = id;
    }

    public void setTag2(int id) {
        tags[1] = id;
    }

    public void setTag3(int id) {
        tags[2] = id;
    }

    public static class AnnotationException extends Exception {
        public AnnotationException(String s) {
            super(s);
        }
    }
}
